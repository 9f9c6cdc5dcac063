/*
 * Writes context-supplied content into a ResourceReference, either as text or from an uploaded
 * FileItem's stream. putUpload hands the resource a wrapper whose close does nothing, then closes
 * the real upload stream itself in a finally block and turns an IOException into
 * BaseArtifactException.
 */
package org.cyrono.impl.service.mantle;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.fileupload.FileItem;
import org.cyrono.BaseArtifactException;
import org.cyrono.context.ExecutionContext;
import org.cyrono.resource.ResourceReference;

/** Resource write helpers. */
public final class ResourceServicesJava {
    private ResourceServicesJava() {}

    public static Map<String, Object> putText(ExecutionContext ec) {
        // Both reference and text are required; a missing one fails with NullPointerException
        // before anything is written.
        ResourceReference reference = Objects.requireNonNull((ResourceReference) ec.getContext().get("reference"));
        String text = Objects.requireNonNull((String) ec.getContext().get("text"));
        reference.putText(text);
        return Map.of();
    }

    public static Map<String, Object> putUpload(ExecutionContext ec) {
        ResourceReference reference = Objects.requireNonNull((ResourceReference) ec.getContext().get("reference"));
        FileItem uploaded = Objects.requireNonNull((FileItem) ec.getContext().get("file"));
        try {
            InputStream uploadedStream = uploaded.getInputStream();
            // Some resources close the stream they receive; protect the upload from that side effect.
            InputStream protectedStream = new FilterInputStream(uploadedStream) {
                // Close is a no-op, so the resource cannot close the upload stream; the real
                // stream is closed below whether or not putStream succeeded.
                @Override public void close() {}
            };
            try {
                reference.putStream(protectedStream);
            } finally {
                // Closing the original stream, not the wrapper, is what releases the upload.
                uploadedStream.close();
            }
        } catch (IOException e) {
            throw new BaseArtifactException("Error transferring uploaded resource", e);
        }
        return Map.of();
    }
}
