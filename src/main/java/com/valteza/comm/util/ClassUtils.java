/*
 * Finds classes in the running app by reading every class name from its dex file through
 * getAllClasses and handing each name to a NewClassCallback. Each public finder supplies a
 * callback that loads the class by name. It keeps the class when it is under a package, assignable
 * to a given type, carries every given annotation, or meets a combination of these. Load failures
 * are logged at debug level and the class is skipped. Loading goes through Class.forName, so every
 * class loaded this way is also initialized and its static initializers run.
 */
package com.valteza.comm.util;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassUtils
 * 可以使用它获取到当前APK中符合条件的所有类
 */
public class ClassUtils {
    private static final Logger logger = LoggerFactory
            .getLogger(ClassUtils.class);

    public interface NewClassCallback {
        /**
         * used to find classes
         * 
         * @return true to continue, false to break
         */
        public boolean newClass(String clazz);
    }

    /**
     * Turns slash- or backslash-separated names into dotted form, so com/a/B becomes com.a.B.
     */
    public static String reName(String clazz) {
        return clazz.replace('/', '.').replace('\\', '.');
    }

    /**
     * Returns the loaded class only when its normalized name starts with the normalized pkg, a
     * Package named pkg is found, and loading succeeds; otherwise it returns null. The test is a
     * plain string prefix, so pkg "com.a" also admits "com.ab.C".
     */
    public static Class isUnderPackage(String clazz, String pkg) {
        if (!reName(clazz).startsWith(reName(pkg)))
            return null;

        // Package.getPackage is given pkg as passed in, not normalized, and yields null when the
        // calling class loader knows no Package of that name.
        java.lang.Package _pkg = Package.getPackage(pkg);
        if (_pkg == null)
            return null;

        try {
            return Class.forName(clazz);
        } catch (Throwable e) {
            logger.debug("", e);
        }
        return null;
    }

    /**
     * find classes under given package
     */
    public static List<Class> getClassesByPackage(Context context,
            final String pkg) {
        // The callback fills the list while getAllClasses runs synchronously, so the list is
        // complete on return.
        final List<Class> classes = new ArrayList<Class>();
        getAllClasses(context, new NewClassCallback() {
            @Override
            public boolean newClass(String clazz) {
                Class _clazz = ClassUtils.isUnderPackage(clazz, pkg);
                if (_clazz != null)
                    classes.add(_clazz);
                // Always true, so the whole dex is scanned.
                return true;
            }
        });
        return classes;
    }

    /**
     * find classes whose superClazz is specified as given clazz
     * 
     * @return if "clazz" is null or "Class#isAssignableFrom" returns false on
     *         the given clazz, returns blank list
     */
    public static <T> List<Class<T>> getClassesBySuperClass(Context context,
            final Class<T> clazz) {
        final List<Class<T>> classes = new ArrayList<Class<T>>();
        if (clazz == null)
            return classes;
        getAllClasses(context, new NewClassCallback() {
            @Override
            public boolean newClass(String className) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<T> sc = (Class<T>) Class.forName(className);
                    // isAssignableFrom also accepts clazz itself, and any implementer when clazz
                    // is an interface, so the supertype can appear in the result.
                    if (clazz.isAssignableFrom(sc))
                        classes.add(sc);
                } catch (Throwable e) {
                    logger.debug("", e);
                }
                return true;
            }
        });
        return classes;
    }

    /**
     * find classes under given package whose superClazz is specified as given clazz
     * 
     * @return if "clazz" is null or "Class#isAssignableFrom" returns false on
     *         the given clazz, returns blank list
     */
    public static <T> List<Class<T>> getClassesBySuperClass(Context context,
            final Class<T> clazz, final String pkg) {
        final List<Class<T>> classes = new ArrayList<Class<T>>();
        if (clazz == null)
            return classes;
        getAllClasses(context, new NewClassCallback() {
            @Override
            public boolean newClass(String className) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<T> sc = (Class<T>) ClassUtils.isUnderPackage(
                            className, pkg);
                    // sc is null when the name is outside pkg or the class cannot be loaded, which
                    // skips that entry.
                    if (sc != null && clazz.isAssignableFrom(sc))
                        classes.add(sc);
                } catch (Throwable e) {
                    logger.debug("", e);
                }
                return true;
            }
        });
        return classes;
    }

    /**
     * find classes annotated with all given annotations
     */
    public static List<Class> getClassesByAnnotations(Context context,
            final List<Class<? extends Annotation>> annotations) {
        final List<Class> classes = new ArrayList<Class>();
        // Nothing is scanned when there are no annotations to match, so an empty list yields no
        // classes rather than all of them.
        if (annotations == null || annotations.isEmpty())
            return classes;

        getAllClasses(context, new NewClassCallback() {
            @Override
            public boolean newClass(String className) {
                try {
                    Class<?> sc = Class.forName(className);
                    for (Class<? extends Annotation> annotation : annotations) {
                        // Returning true here skips this class but keeps scanning; only a class
                        // that carries every listed annotation reaches the add.
                        if (!sc.isAnnotationPresent(annotation))
                            return true;
                    }
                    classes.add(sc);
                } catch (Throwable e) {
                    logger.debug("", e);
                }
                return true;
            }
        });
        return classes;
    }

    /**
     * find classes under given package annotated with all given annotations
     */
    public static List<Class> getClassesByAnnotations(Context context,
            final List<Class<? extends Annotation>> annotations,
            final String pkg) {
        final List<Class> classes = new ArrayList<Class>();
        if (annotations == null || annotations.isEmpty())
            return classes;

        getAllClasses(context, new NewClassCallback() {
            @Override
            public boolean newClass(String className) {
                try {
                    Class<?> sc = ClassUtils.isUnderPackage(className, pkg);
                    if (sc != null) {
                        for (Class<? extends Annotation> annotation : annotations) {
                            if (!sc.isAnnotationPresent(annotation))
                                return true;
                        }
                        classes.add(sc);
                    }
                } catch (Throwable e) {
                    logger.debug("", e);
                }
                return true;
            }
        });
        return classes;
    }

    /**
     * Does nothing without a callback. Names come from the dex file at the app's package code
     * path. A failure on one entry is logged and the scan moves on, while failing to open the file
     * logs an error and delivers no names.
     */
    public static void getAllClasses(Context context,
            NewClassCallback newClassCallback) {
        if (newClassCallback == null)
            return;

        try {
            DexFile df = new DexFile(context.getPackageCodePath());// 通过DexFile查找当前的APK中可执行文件
            Enumeration<String> iterator = df.entries();// 获取df中的元素 这里包含了所有可执行的类名
            while (iterator.hasMoreElements()) {
                try {
                    String clazz = iterator.nextElement();
                    if (!newClassCallback.newClass(clazz))
                        break;
                } catch (Throwable cnfe) {
                    logger.debug("error occurs when looking for class", cnfe);
                }
            }
            df.close();
        } catch (IOException e) {
            logger.error("cannot access package code path", e);
        }
    }
}
