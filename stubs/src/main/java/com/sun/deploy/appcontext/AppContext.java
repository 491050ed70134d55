// Stand-in for a Java Web Start class (deploy.jar); the jwsloader agent only looks it up.
package com.sun.deploy.appcontext;

public class AppContext {
}
