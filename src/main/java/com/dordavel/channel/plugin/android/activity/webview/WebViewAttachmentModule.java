/*
 * Bridges a WebView file chooser to the system content picker. getIntentChooser stores the
 * WebView's callback and builds a GET_CONTENT intent, and handleResult later answers that callback
 * with the picked URI or null. Only one callback is held at a time.
 */
package com.dordavel.channel.plugin.android.activity.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import com.annimon.stream.Stream;

public class WebViewAttachmentModule {

    private ValueCallback<Uri[]> filePathCallback;

    public Intent getIntentChooser(ValueCallback<Uri[]> filePathCallback, String[] acceptTypes) {
        // A still-pending earlier callback is answered with null so it is not left waiting when a
        // new chooser replaces it.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypesFromAcceptTypes(acceptTypes));
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        if (filePathCallback != null) {
            // Only request code 4000 with RESULT_OK and a URI yields a one-element array; a cancel
            // or any other code answers null, and the callback is cleared either way.
            if (requestCode == 4000 && resultCode == Activity.RESULT_OK && uri != null) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
            } else {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    }

    private String[] getMimeTypesFromAcceptTypes(String[] acceptTypes) {
        String[] types = Stream.of(acceptTypes)
                .map(it -> {
                    String result = it;
                    // ".ext" entries are file extensions, others are already MIME types
                    if (result.startsWith(".")) {
                        result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(result.substring(1));
                    }
                    return result;
                })
                .filter(it -> it != null && !it.isEmpty())
                .toArray(String[]::new);

        // Unknown extensions map to null and are filtered out along with empty entries; for
        // example, an input of {""} leaves nothing, so the picker falls back to all types.
        if (types.length == 0) {
            return new String[] {"*/*"};
        }
        return types;
    }
}
