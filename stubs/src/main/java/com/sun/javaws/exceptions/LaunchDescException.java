// Stand-in for a Java Web Start class (javaws.jar); the jwsloader agent only looks it up.
package com.sun.javaws.exceptions;

public class LaunchDescException extends Exception {
}
