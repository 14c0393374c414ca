/*
 * Shows the PDF whose path arrives in the "PDF_FILE" intent extra, starting at the first page,
 * scrolling vertically with swipe and double-tap enabled; when no file exists at that path the
 * view stays empty.
 */
package com.galviria.rates;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PDFReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);
        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        Intent intent = getIntent();
        String pdfPath = intent.getStringExtra("PDF_FILE");
        File file = new File(pdfPath);
        if (file.exists()){
            // The configurator only stores these options and applies them in load(), so load must
            // be called last.
            PDFView.Configurator builder = pdfView.fromFile(file);
            builder.enableSwipe(true);
            builder.swipeHorizontal(false);
            builder.enableDoubletap(true);
            builder.defaultPage(0);
            builder.load();
        }
    }
}
