/*
 * Calls the Google Maps geocode, place text search and place details web APIs with the key from
 * googleCloudKey. The answer's "results" array is returned as resultList, or its single "result"
 * is returned as result. A missing key returns an empty map, and a blank address or query returns
 * an empty resultList without making a request. ZERO_RESULTS returns an empty list with no
 * message; a non-2xx HTTP status or any status other than OK adds a public warning and also
 * returns an empty resultList.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.util.RestClient;

public final class GooglePartyServicesJava {
    private GooglePartyServicesJava() { }

    public static Map<String, Object> geocode(ExecutionContext ec) throws Exception { return call(ec, "/maps/api/geocode/json", "address", "resultList"); }
    public static Map<String, Object> placeSearch(ExecutionContext ec) throws Exception { return call(ec, "/maps/api/place/textsearch/json", "query", "resultList"); }
    public static Map<String, Object> placeDetails(ExecutionContext ec) throws Exception { return call(ec, "/maps/api/place/details/json", "placeId", "result"); }

    private static Map<String, Object> call(ExecutionContext ec, String path, String primary, String output) throws Exception {
        Map<String, Object> c = ec.getContext(); String key = text(c.get("googleCloudKey"));
        if (key == null || key.isEmpty()) return Map.of();
        String value = text(c.get(primary));
        if (("address".equals(primary) || "query".equals(primary)) && (value == null || value.trim().isEmpty()))
            return Map.of("resultList", List.of());
        // The placeId input is sent under the parameter name place_id.
        // The system property google_maps_url, when set, replaces the maps host (e.g. a stand-in on this machine);
        // the program sets it from its setting GOOGLE_MAPS_URL (google.maps.url in application.properties).
        java.net.URI base = java.net.URI.create(System.getProperty("google_maps_url", "https://maps.googleapis.com"));
        // Only the scheme, host and port of the base URL are used; the API path always comes from
        // the path argument.
        RestClient client = ec.getService().rest(); RestClient.UriBuilder uri = client.uri().protocol(base.getScheme()).port(base.getPort()).host(base.getHost()).path(path).parameter("key", key).parameter(primary.equals("placeId") ? "place_id" : primary, value);
        if ("address".equals(primary)) {
            String postal = text(c.get("postalCode")), country = text(c.get("country"));
            // For example, postal code 10115 and country DE give "postal_code:10115|country:DE".
            // With only one of them there is no pipe.
            if (notEmpty(postal) || notEmpty(country)) uri.parameter("components", (notEmpty(postal) ? "postal_code:" + postal : "") + (notEmpty(postal) && notEmpty(country) ? "|" : "") + (notEmpty(country) ? "country:" + country : ""));
            if (notEmpty(c.get("resultType"))) uri.parameter("result_type", text(c.get("resultType")).trim());
        } else if ("query".equals(primary)) { parameter(uri, "type", c.get("placeType")); parameter(uri, "location", c.get("location")); parameter(uri, "radius", c.get("radius")); parameter(uri, "region", c.get("region")); }
        else uri.parameter("fields", text(c.get("fields")));
        // A body that is not a JSON object is treated as empty, so its missing status leads to the
        // warning path.
        uri.build(); RestClient.RestResponse response = client.call(); Object json = response.jsonObject(); Map<?, ?> body = json instanceof Map<?, ?> m ? m : Map.of();
        // ZERO_RESULTS is checked before the HTTP status, so it never produces a warning.
        if ("ZERO_RESULTS".equals(body.get("status"))) return Map.of("resultList", List.of());
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300 || !"OK".equals(body.get("status"))) {
            ec.getMessage().addPublic("Could not find address", "warning"); return Map.of("resultList", List.of());
        }
        Object result = "result".equals(output) ? body.get("result") : body.get("results");
        Map<String, Object> out = new LinkedHashMap<>(); out.put(output, result); return out;
    }
    private static void parameter(RestClient.UriBuilder uri, String name, Object value) { if (notEmpty(value)) uri.parameter(name, text(value).trim()); }
    /**
     * A value counts as empty when its toString is blank after trimming.
     */
    private static boolean notEmpty(Object value) { return value != null && !value.toString().trim().isEmpty(); }
    private static String text(Object value) { return value == null ? null : value.toString(); }
}
