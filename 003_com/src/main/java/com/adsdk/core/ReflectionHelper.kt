/*
 * Calls static or instance methods by name through Java reflection, searching the declared methods
 * of the class and then of each superclass. Both invoke paths return null on a size mismatch, when
 * no method matches, and when the method itself returns null, so callers cannot tell these cases
 * apart. Exceptions thrown by invoke are not caught.
 */
package com.adsdk.core

import java.lang.reflect.Method

object ReflectionHelper {


    /**
     * Shorthand for calling a static method that takes no parameters.
     */
    @JvmStatic
    fun invokeStatic(kClass: Class<*>, name: String): Any? {
        return invokeStatic(
            kClass = kClass,
            name = name,
            paramTypes = arrayOf(),
            paramValue = arrayOf()
        )
    }

    @JvmStatic
    fun invokeStatic(kClass: Class<*>, name: String, paramTypes: Array<Class<*>>, paramValue: Array<Any?>): Any? {
        // Each type must pair with one value, so arrays of different lengths return null straight
        // away.
        if (paramTypes.size != paramValue.size) {
            return null
        }

        findMethod(
            kClass = kClass,
            name = name,
            paramTypes = paramTypes
        )
            ?. let {
                // Allows private methods to be called, which getDeclaredMethod can return.
                it.isAccessible = true
                it.invoke(kClass, *paramValue)
                    ?. let {
                        return it
                    }
            }

        return null
    }

    @JvmStatic
    fun invokeMethod(instance: Any, name: String, paramTypes: Array<Class<*>>, paramValue: Array<Any?>): Any? {
        if (paramTypes.size != paramValue.size) {
            return null
        }

        findMethod(
            kClass = instance.javaClass,
            name = name,
            paramTypes = paramTypes
        )
            ?. let {
                it.isAccessible = true
                it.invoke(instance, *paramValue)
                    ?. let {
                        return it
                    }
            }

        return null
    }

    @JvmStatic
    fun findMethod(kClass: Class<*>, name: String, paramTypes: Array<Class<*>>): Method? {
        return try {
            // getDeclaredMethod only sees methods declared on this exact class, so inherited
            // methods are reached through the recursion below.
            kClass.getDeclaredMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            // The superclass chain ends at null after Object, and the search then returns null.
            kClass.superclass
                ?. let {
                    return findMethod(
                        kClass = it,
                        name = name,
                        paramTypes = paramTypes,
                    )
                }
                ?: run {
                    return null
                }
        }
    }

}
