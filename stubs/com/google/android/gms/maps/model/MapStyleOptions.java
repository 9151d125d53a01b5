// Stand-in for Google Maps' MapStyleOptions (play-services-maps), whose library cannot be used here
// because its map needs Play services' renderer that this host lacks; holds the style JSON text.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        if (json == null) throw new NullPointerException("json");
        this.json = json;
    }

    /** Reads the raw resource as UTF-8 text; a missing resource throws Resources.NotFoundException. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Resources.NotFoundException nf = new Resources.NotFoundException("cannot read raw resource " + resourceId);
            nf.initCause(e);
            throw nf;
        }
    }

    /** Read-back for tests: the style JSON text (not in the real API). */
    public String getJson() {
        return json;
    }
}
