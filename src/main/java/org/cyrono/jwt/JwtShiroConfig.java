/*
 * Builds a Shiro web security manager wired with a new JwtRealm and JwtSubjectFactory, so subjects
 * are authenticated and created through those types.
 */
package org.cyrono.jwt;

import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class JwtShiroConfig {

    public JwtRealm jwtRealm() {
        return new JwtRealm();
    }

    public org.apache.shiro.mgt.SecurityManager securityManager() {
        DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager();
        securityManager.setRealm(jwtRealm());
        securityManager.setSubjectFactory(new JwtSubjectFactory());
        return securityManager;
    }

}
