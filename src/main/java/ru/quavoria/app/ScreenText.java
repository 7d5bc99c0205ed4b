/*
 * Runs Tesseract OCR on Russian text inside a hidden WebView, feeding it a cropped, downscaled
 * JPEG of the lower part of a screenshot. The WebView loads only bundled assets under a made-up
 * https host, which the request interceptor serves from the app's ocr asset folder. recognize
 * sends a numbered job to the page's JavaScript and starts a 2.2-second timeout. The page answers
 * through the VilkaOcr bridge, whose calls are re-posted to the main thread, and finish passes the
 * text to the single pending callback.
 */
package ru.quavoria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;

/** Recognizes Russian text locally from screenshot crops. */
final class ScreenText {
    /**
     * Made-up host: requests to it are answered from bundled assets in shouldInterceptRequest
     * rather than going to the network.
     */
    private static final String ORIGIN = "ocr.vilka.local";
    /**
     * Upper bound on the crop's width in pixels, so narrower screenshots keep their width and are
     * never upscaled.
     */
    private static final int MAX_CARD_WIDTH = 576;
    private static final Set<String> ASSETS = Set.of(
            "page.html", "tesseract.min.js", "worker.min.js", "tesseract-core-lstm.wasm.js",
            "tesseract-core-lstm.wasm", "tesseract-core-simd-lstm.wasm.js",
            "tesseract-core-relaxedsimd-lstm.wasm.js", "rus.traineddata.gz");

    private final WebView view;
    private final Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::restartAfterTimeout;
    private boolean ready;
    private long request;
    private Consumer<String> pending;

    ScreenText(Context context) {
        view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setBlockNetworkImage(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Blocks every navigation so the view stays on the engine page.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView webView, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();
                // Only https URLs on ORIGIN are served, and only when the path without its leading
                // slash is a listed asset, so /page.html is checked as page.html. Any other
                // request, including an external fetch, gets an empty body.
                if (!"https".equals(url.getScheme()) || !ORIGIN.equals(url.getHost())
                        || path == null || !ASSETS.contains(path.substring(Math.min(1, path.length())))) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                try {
                    String type = path.endsWith(".html") ? "text/html"
                            : path.endsWith(".js") ? "application/javascript"
                                    : path.endsWith(".wasm") ? "application/wasm"
                                            : "application/octet-stream";
                    // Binary files such as the .wasm and .gz get no charset.
                    String encoding = path.endsWith(".html") || path.endsWith(".js") ? "UTF-8" : null;
                    // The URL path keeps its leading slash, so /worker.min.js opens the asset
                    // ocr/worker.min.js.
                    return new WebResourceResponse(type, encoding, context.getAssets().open("ocr" + path));
                } catch (IOException error) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        view.addJavascriptInterface(new Callback(), "VilkaOcr");
        loadEngine();
    }

    boolean available() {
        // False while the engine page is loading or restarting and while a job is in flight, so
        // only one job runs at a time.
        return ready && pending == null;
    }

    void recognize(Bitmap source, Consumer<String> callback) {
        recognize(source, 0, callback);
    }

    void recognize(Bitmap source, int controlTop, Consumer<String> callback) {
        // When busy or not loaded, the callback gets empty text at once and the job is not queued.
        if (!available()) {
            callback.accept("");
            return;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // The crop runs from 47% of the height down to controlTop if that lies in the bottom
        // fifth, and otherwise to the bottom edge. For example, 1080x2400 with controlTop 2000
        // takes rows 1128 to 2000 and scales them to 576 wide by round(872*576/1080)=465 high.
        int cardTop = Math.round(sourceHeight * 0.47f);
        int cardBottom = controlTop >= sourceHeight * 0.80f && controlTop < sourceHeight
                ? controlTop : sourceHeight;
        int outputWidth = Math.min(sourceWidth, MAX_CARD_WIDTH);
        int outputHeight = Math.max(1, Math.round(
                (float) (cardBottom - cardTop) * outputWidth / sourceWidth));
        Bitmap card = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        new Canvas(card).drawBitmap(source,
                new Rect(0, cardTop, sourceWidth, cardBottom),
                new Rect(0, 0, outputWidth, outputHeight), scalePaint);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, 82, data);
        card.recycle();
        pending = callback;
        String url = "data:image/jpeg;base64," + Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
        // Each job carries a new id, and complete ignores answers for any older id, such as one
        // arriving after a timeout.
        view.evaluateJavascript("recognize(" + (++request) + ",'" + url + "')", null);
        // If no matching answer arrives within 2.2 seconds, the page is reloaded and the job ends
        // with empty text.
        main.postDelayed(timeout, 2200L);
    }

    private void loadEngine() {
        view.loadUrl("https://" + ORIGIN + "/page.html");
    }

    private void restartAfterTimeout() {
        // ready stays false until the reloaded page calls ready through the bridge, so available
        // rejects jobs in the meantime.
        ready = false;
        loadEngine();
        finish("");
    }

    void close() {
        pending = null;
        ready = false;
        // Drops the timeout and any queued bridge posts, so no callback runs after destroy; a
        // waiting callback is discarded without being called.
        main.removeCallbacksAndMessages(null);
        view.destroy();
    }

    private void finish(String text) {
        // pending is cleared before the callback runs, so the callback may start the next
        // recognize.
        main.removeCallbacks(timeout);
        Consumer<String> callback = pending;
        pending = null;
        if (callback != null) callback.accept(text);
    }

    private final class Callback {
        @JavascriptInterface
        public void ready() {
            // Bridge methods are called off the main thread, so each one posts to main and keeps
            // ready, request and pending on a single thread.
            main.post(() -> ready = true);
        }

        @JavascriptInterface
        public void failed() {
            main.post(() -> ready = false);
        }

        @JavascriptInterface
        public void complete(long completed, String text) {
            main.post(() -> {
                if (completed == request) {
                    finish(text);
                }
            });
        }
    }
}
