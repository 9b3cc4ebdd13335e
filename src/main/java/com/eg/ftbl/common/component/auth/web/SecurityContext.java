/*
 * Keeps one User per thread in a static ThreadLocal. A value set on one thread is invisible to
 * others, and setting null clears it.
 */
package com.eg.ftbl.common.component.auth.web;

import com.eg.ftbl.common.component.auth.model.User;

/**
 * <B>说明：</B><BR>
 *     当前线程的登录用户，由应用的Web层设置
 *
 * */
public class SecurityContext {
    private static final ThreadLocal<User> USER_PRINCIPAL = new ThreadLocal<>();

    /**
     * 当前线程的用户，没有时为null
     * */
    public static User getUserPrincipal() {
        return USER_PRINCIPAL.get();
    }

    public static void setUserPrincipal(User user) {
        USER_PRINCIPAL.set(user);
    }
}
