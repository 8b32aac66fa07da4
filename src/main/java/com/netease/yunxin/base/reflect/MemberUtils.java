package com.netease.yunxin.base.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Common helpers for working with reflected members.
 */
class MemberUtils
{

    /**
     * Mask of the public, protected and private modifier bits.
     */
    private static final int ACCESS_TEST = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

    private MemberUtils()
    {
        // Private so class isn't instantiated
    }

    /**
     * Is the given modifier {@code int} using package access
     * (that is, neither {@code public}, {@code protected} nor {@code private}).
     *
     * @param modifier to test
     * @return {@code true} if package private, else {@code false}
     */
    static boolean isPackageAccess(int modifier)
    {
        // 111 == 7 on the left is all three modifiers
        // 000 == 0 on the right is all three zeros
        return (modifier & ACCESS_TEST) == 0;
    }

    /**
     * Makes a {@code accessibleObject} accessible, if allowed, and returns if it worked.
     *
     * @param accesibleObject to make accessible. Can be null
     * @return {@code true} if make accesible worked
     */
    static boolean setAccessibleWorkaround(final AccessibleObject accesibleObject)
    {
        // Null and already-accessible objects return false, so false does not mean access is
        // denied.
        if (accesibleObject == null || accesibleObject.isAccessible())
        {
            return false;
        }
        // Cast assumes a Field, Method or Constructor; other AccessibleObject types throw
        // ClassCastException.
        final Member m = (Member) accesibleObject;
        // Only a public member of a package-private class is opened, where reflection would
        // otherwise refuse access despite the public modifier.
        if (!accesibleObject.isAccessible()
                && Modifier.isPublic(m.getModifiers())
                && isPackageAccess(m.getDeclaringClass().getModifiers()))
        {
            try
            {
                accesibleObject.setAccessible(true);
                return true;
            }
            catch (final SecurityException e)
            {
                return false;
            }
        }
        return false;
    }
}
