/*
 * Static email helpers: three methods pass the ExecutionContext on to the template, message and
 * polling code, and the rest handle comma-separated address strings.
 */
package org.cyrono.impl.service.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class EmailServicesJava {
    private EmailServicesJava() {
    }

    public static Map<String, Object> sendEmailTemplate(ExecutionContext ec) {
        return EmailTemplateJava.send(ec);
    }

    public static Map<String, Object> sendEmailMessage(ExecutionContext ec) {
        return EmailMessageJava.send(ec);
    }

    public static Map<String, Object> pollEmailServer(ExecutionContext ec) throws Exception {
        return EmailPollingJava.poll(ec);
    }

    /**
     * Blank counts as absent; when both are present the result is "to,cc" with no trimming.
     */
    public static String mergeAddresses(String to, String cc) {
        boolean hasTo = (to != null && !to.isBlank());
        boolean hasCc = (cc != null && !cc.isBlank());
        if (!hasTo && !hasCc) return null;
        if (!hasTo) return cc;
        if (!hasCc) return to;
        return to + "," + cc;
    }

    /**
     * A null allow-list permits any address; null or blank entries in the list are skipped.
     */
    public static boolean isDomainAllowed(String emailAddress, List<String> allowedDomains) {
        if (allowedDomains == null) return true;
        if (emailAddress == null) return false;
        int at = emailAddress.lastIndexOf('@');
        // Rejects an address with no '@' or with '@' first or last, as in "@b.com" or "a@".
        if (at <= 0 || at == emailAddress.length() - 1) return false;
        String domain = emailAddress.substring(at + 1);
        for (String allowed : allowedDomains) {
            if (allowed == null || allowed.isBlank()) continue;
            // Matches the exact domain or a subdomain, ignoring case: "mail.example.com" passes
            // for "example.com", but "badexample.com" does not.
            if (domain.equalsIgnoreCase(allowed) ||
                    domain.toLowerCase().endsWith("." + allowed.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Drops empty pieces, so "a,,b" gives [a, b]; null or blank input gives an immutable empty
     * list.
     */
    public static List<String> splitAddresses(String addresses) {
        if (addresses == null || addresses.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        for (String addr : addresses.split(",")) {
            String trimmed = addr.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }
}
