/*
 * Binds row maps with title, description and date keys to news rows. A description containing
 * ".pdf" is treated as a link, so the row hides the text and shows a button instead. The button
 * click stores the app cache directory and starts PdfDownloadTask. That task shows a spinner,
 * copies the response into a temp file in that directory on a background thread, and on success
 * starts PDFReaderActivity with the file path. Context and the inflater come from the fragment's
 * activity at construction.
 */
package com.galviria.rates;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adaptor for news listItems
 */
public class NewsAdapter extends BaseAdapter {
    /**
     * Static, so every adapter shares it, and each construction with an attached activity replaces
     * it.
     */
    private static LayoutInflater inflater = null;
    ArrayList<HashMap<String, String>> items;
    Context context;
    /**
     * Written by the button click on the UI thread just before the task starts, then read by the
     * task's background step.
     */
    File cacheDir;

    public NewsAdapter(NewsFragment newsFragment, ArrayList<HashMap<String, String>> listItems) {
        this.items = listItems;
        if (newsFragment.getActivity() != null) {
            context = newsFragment.getActivity();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder = new ViewHolder();

        View v = convertView;
        // A recycled row is reused as it is, so every visible state below must be set on both
        // branches.
        if (convertView == null) {
            v = inflater.inflate(R.layout.news_item_layout, parent, false);
        }

        holder.titleView = (AutoResizeTextView) v.findViewById(R.id.titleTv);
        holder.descriptionView = (AutoResizeTextView) v.findViewById(R.id.descriptionTv);
        holder.dateView = (AutoResizeTextView) v.findViewById(R.id.dateTv);
        holder.pdfButton = (Button) v.findViewById(R.id.pdf_bt);


        // getting listItem data for this row
        HashMap<String, String> data = items.get(position);

        String title = data.get("title");
        final String description = data.get("description");

        if (description.contains(".pdf")) {
            holder.descriptionView.setVisibility(View.GONE);
            holder.titleView.setText(title);
            holder.pdfButton.setVisibility(View.VISIBLE);
            holder.pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the pdf is downloaded into the cache directory
                    cacheDir = context.getCacheDir();
                    PdfDownloadTask pdfTask = new PdfDownloadTask();
                    // Each click starts its own task and its own temp file.
                    pdfTask.execute(description);
                }
            });
        } else {
            holder.pdfButton.setVisibility(View.GONE);
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(description);
            holder.titleView.setText(title);
        }

        holder.dateView.setText(data.get("date"));


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return v;
    }

    public class ViewHolder {
        AutoResizeTextView titleView;
        AutoResizeTextView descriptionView;
        AutoResizeTextView dateView;
        Button pdfButton;
    }

    /**
     * Runs on AsyncTask's default executor; the result is the downloaded file, or null when the
     * file could not be created or the download threw.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, File> {
        ProgressDialog progressDialog;
        File tempFile = null;

        @Override
        protected void onPreExecute() {
            // Indeterminate spinner with an empty title and message, shown before the background
            // step and dismissed in onPostExecute whatever the outcome.
            progressDialog = ProgressDialog.show(context, "", "", true);
        }

        @Override
        protected File doInBackground(String... downUrl) {
            //create the tempFile to store the file
            try {
                // Gives a unique name starting with pdfNews and ending in .pdf; on failure
                // tempFile stays null and the download is skipped.
                tempFile = File.createTempFile("pdfNews", ".pdf", cacheDir);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (tempFile != null && tempFile.exists()) {
                try {
                    FileOutputStream tempOs = new FileOutputStream(tempFile);

                    URL url = new URL(downUrl[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    urlConnection.connect();

                    InputStream in = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((len = in.read(buffer)) > 0) {
                        tempOs.write(buffer, 0, len);
                    }
                    tempOs.close();
                    in.close();
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // nothing to open: drop the empty or partial file
                    tempFile.delete();
                    tempFile = null;
                }
            }
            return tempFile;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(File result) {
            progressDialog.dismiss();
            // Opens the reader only for an existing file; on failure the dialog just closes and no
            // message is shown.
            if (result != null && result.exists()) {
                // do PDFReader intent
                Intent intent = new Intent(context, PDFReaderActivity.class);
                // tempFile is the same object as result here, so the path is that of the
                // downloaded file.
                intent.putExtra("PDF_FILE", tempFile.getAbsolutePath());
                context.startActivity(intent);

            }
        }
    }
}
