package com.melnofen.collaborate.jwsloader;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.JavaModule;

/**
 * Class that is a java agent, i.e. it is called
 * by passing "-javaagent:name.jar" to the JVM.
 * The job of the agent is to instrument javaws
 * classes so that the platform directories are
 * redirected and relaunched JVMs get this agent too.
 *
 */
public class Main {

    static class ClassNameFilter implements ClassFileTransformer {

        private final String className;

        private final ClassFileTransformer delegate;

        public ClassNameFilter(String className, ClassFileTransformer delegate) {
            // JVM class names arrive in internal form with slashes, so a dotted name is converted
            // once here to match them.
            if (className.indexOf('.') >= 0) {
                this.className = className.replace('.', '/');
            } else {
                this.className = className;
            }
            this.delegate = delegate;
        }

        @Override
        public byte[] transform(ClassLoader loader,
                                String className,
                                Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain,
                                byte[] classfileBuffer
        ) throws IllegalClassFormatException {
            // Only the one named class is passed to the delegate; returning null for every other
            // class leaves its bytes as loaded.
            if (this.className.compareTo(className) == 0) {
                return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
            } else {
                return null; // classfileBuffer is not modified
            }
        }
    }


    /**
     * Defines the agent behaviour: how to transform
     * javaws classes so that they alter behaviour.
     */
    public static void premain(String agentArgument, Instrumentation instrumentation) {

        //
        // Since com.sun deployment classes might require a special classloader
        // we must determine if they are present on any classloader which we will later try to
        // use in class redefinition calls. If we can't find them we should fail.
        boolean canRewriteClasses = false;
        boolean needRewriteBootstrap = false;

        try {
            Class<?> deployClass = Class.forName("com.sun.deploy.appcontext.AppContext");
            Class<?> javawsClass = Class.forName("com.sun.javaws.exceptions.LaunchDescException");
            // A null class loader means the class came from the bootstrap path, so helper classes
            // must go there too or the rewritten classes could not see them.
            needRewriteBootstrap = deployClass.getClassLoader() == null || javawsClass.getClassLoader() == null;
        }
        catch(ClassNotFoundException e) {
            // Without both jars nothing can be rewritten, so the agent gives up and the JVM starts
            // unmodified.
            System.err.println("jwsLoader: It seems that either deploy.jar or javaws.jar is neither on the bootstrap classpath nor standard classpath.");
            return;
        }
        // Moving ByteBuddy and our helper agent into appropriate classpath:
        // If deploy.jar in bootstrap:
        //  Put ByteBuddy/our jar into bootstrap
        // If deploy.jar not in bootstrap:
        //  Put ByteBuddy/our jar into system classloader
        canRewriteClasses = Utils.ensureJarByClassInClassPath(instrumentation, Main.class, needRewriteBootstrap)
                && Utils.ensureJarByClassInClassPath(instrumentation, AgentBuilder.Default.class, needRewriteBootstrap);

        // Define transformations by ByteBuddy; the temporary folder is used for bootstrap injection.
        String tempDir = System.getProperty("java.io.tmpdir");
        String classPath = System.getProperty("java.class.path");
        String bootClasspath = System.getProperty("sun.boot.class.path");

        // Either jar could not be opened and appended, so the interceptors would be unreachable
        // from the rewritten classes.
        if(!canRewriteClasses) {
            System.err.println("Cannot instrument Bootstrap classes. Add jwsloader & byte-buddy jar into boot classpath.\n" +
                    "Current bootclasspath:'" + bootClasspath + "'\n" + "classpath:'" + classPath + "'");

            return;
        }

        // Only a warning: the transformers below are added with retransformation disabled and act
        // on first load.
        if(!instrumentation.isRetransformClassesSupported())
        {
            System.err.println("Retransform classes is not supported.");
        }
        // Types are described from the class path without loading them, so the target classes are
        // still unloaded when the transformers are added.
        TypePool typePool = TypePool.Default.ofSystemLoader();
        AgentBuilder agentBuilder = new AgentBuilder.Default();
        if(needRewriteBootstrap) {
            agentBuilder = agentBuilder.with(new AgentBuilder.InjectionStrategy.UsingInstrumentation(instrumentation, new File(tempDir)));
        }

        final String PLATFORM_FACTORY_CLASS = "com.sun.deploy.config.PlatformFactory";
        // Must run before PlatformFactory is rewritten, since the intercepted newInstance loads
        // its proxy with this strategy.
        WinPlatformInterceptor.StaticMethods.init(
            needRewriteBootstrap ? new ClassLoadingStrategy.ForBootstrapInjection(instrumentation, new File(tempDir)) :
                ClassLoadingStrategy.Default.INJECTION
        );
        // makeRaw gives a plain transformer that is not installed on its own; the name filter
        // below restricts it to the one class.
        ClassFileTransformer byteBuddyTransformer = new AgentBuilder.Default().
                with(new AgentBuilder.InjectionStrategy.UsingInstrumentation(instrumentation, new File(tempDir))).
                ignore(ElementMatchers.none()).type(ElementMatchers.is(typePool.describe(PLATFORM_FACTORY_CLASS).resolve())).
                transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder transform(DynamicType.Builder builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, ProtectionDomain protectionDomain) {
                        return builder.method(ElementMatchers.named("newInstance"))
                                .intercept(MethodDelegation.to(WinPlatformInterceptor.StaticMethods.class));
                    }
                }).
                makeRaw();
        instrumentation.addTransformer(new ClassNameFilter(PLATFORM_FACTORY_CLASS, byteBuddyTransformer), false);

        // The same pattern is applied to the argument list of the relaunched JVM.
        final String JNLPXARGS_CLASS = "com.sun.javaws.JnlpxArgs";
        byteBuddyTransformer = new AgentBuilder.Default().
                with(new AgentBuilder.InjectionStrategy.UsingInstrumentation(instrumentation, new File(tempDir))).
                ignore(ElementMatchers.none()).type(ElementMatchers.is(typePool.describe(JNLPXARGS_CLASS).resolve())).
                transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder transform(DynamicType.Builder builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, ProtectionDomain protectionDomain) {
                        return builder.method(ElementMatchers.named("getArgumentList"))
                                .intercept(MethodDelegation.to(RelaunchInterceptor.class));
                    }
                }).
                makeRaw();
        instrumentation.addTransformer(new ClassNameFilter(JNLPXARGS_CLASS, byteBuddyTransformer), false);
    }
}
