/*
 * Keeps only a map from handle to page sizes, shared by all instances and threads. Create adds a
 * new counter value, each started page appends its size, write emits one empty page per size, and
 * close removes the entry.
 */
package cn.torrotec.stubs.pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's native PDF writer behind PdfDocument, as a Robolectric shadow:
 * Robolectric has no native PDF writer, with or without native graphics (its document is created
 * closed), so without this the app's export ends in "document is closed!". With it the app's own
 * paging and writing run.
 *
 * <p>It records each started page's size and {@code writeTo} writes a minimal but valid PDF:
 * header, catalog, page tree, one empty page object per page with its MediaBox, xref and trailer. Nothing drawn is kept. {@link #openDocuments()} counts documents not yet closed. Use
 * with {@code @Config(shadows = [SkeletonPdfDocument::class])}.
 */
@Implements(PdfDocument.class)
public class SkeletonPdfDocument {
    /** Per open document, the {width, height} of each page started in it. */
    private static final Map<Long, List<int[]>> documents = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    /** Documents created and not yet closed. */
    public static int openDocuments() {
        return documents.size();
    }

    @Implementation
    protected long nativeCreateDocument() {
        long document = handles.incrementAndGet();
        documents.put(document, new ArrayList<>());
        return document;
    }

    @Implementation
    protected static long nativeStartPage(
            long document, int width, int height, int left, int top, int right, int bottom) {
        // The content rectangle is ignored here, whereas Android's native writer confines the
        // page's drawing to it.
        documents.get(document).add(new int[] {width, height});
        // The page's PdfCanvas takes over the native canvas of a plain (Robolectric) Canvas.
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {}

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // PdfDocument lets writeTo run only when its current page is finished: every page here is.
        List<int[]> pages = documents.get(document);
        StringBuilder kids = new StringBuilder();
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("");
        for (int[] page : pages) {
            kids.append(kids.length() == 0 ? "" : " ").append(objects.size() + 1).append(" 0 R");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + " " + page[1] + "] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }
}
