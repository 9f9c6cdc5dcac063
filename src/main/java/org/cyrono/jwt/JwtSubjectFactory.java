/*
 * Turns off session creation on every subject context before the standard web subject is built.
 */
package org.cyrono.jwt;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory;

/** Creates stateless subjects: a JWT request never opens a server-side session. */
public class JwtSubjectFactory extends DefaultWebSubjectFactory {

    @Override
    public Subject createSubject(SubjectContext context) {
        // Set before super.createSubject so the new subject is built with it.
        context.setSessionCreationEnabled(false);
        return super.createSubject(context);
    }
}
