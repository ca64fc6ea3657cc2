package com.adsdk.core

import java.lang.reflect.Method

/**
 * Calls static or instance methods by name through Java reflection, returning null when the
 * argument arrays differ in length or no matching method exists. findMethod searches the class's
 * declared methods, including private ones, and then each superclass in turn. Exceptions thrown by
 * Method.invoke, such as one wrapping an error from the called method, are not caught here.
 */
object ReflectUtils {
    @JvmStatic
    fun callStatic(kClass: Class<*>, name: String): Any? {
        return callStaticMethod(kClass, name, arrayOf(), arrayOf())
    }

    @JvmStatic
    fun callStaticMethod(
        kClass: Class<*>,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        // Mismatched type and value counts return null before any lookup.
        if (paramTypes.size != paramValue.size) return null
        val method = findMethod(kClass, name, paramTypes) ?: return null
        // Needed so that private or otherwise inaccessible methods found by getDeclaredMethod can
        // be called.
        method.isAccessible = true
        // The Class object is passed as the receiver, which Method.invoke ignores for static
        // methods. A null or void result returns null.
        return method.invoke(kClass, *paramValue) ?: return null
    }

    @JvmStatic
    fun callMethod(
        obj: Any,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        if (paramTypes.size != paramValue.size) return null
        val method = findMethod(obj.javaClass, name, paramTypes) ?: return null
        method.isAccessible = true
        return method.invoke(obj, *paramValue) ?: return null
    }

    // Looks the method up in the class and then walks up its superclasses
    @JvmStatic
    private fun findMethod(kClass: Class<*>, name: String, paramTypes: Array<Class<*>>): Method? {
        return try {
            kClass.getDeclaredMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            // The recursion ends when the superclass is null, for example above Object, and then
            // yields null.
            kClass.superclass?.let {
                return findMethod(it, name, paramTypes)
            }
            null
        }
    }
}
