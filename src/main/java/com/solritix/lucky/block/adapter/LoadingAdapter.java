/*
 * Lists the file names of one mod as plain text rows and, on a tap, downloads that file into the
 * public Downloads folder on a worker thread. If write permission is missing, the tap parks the
 * download in the activity's permissionListener and asks for both storage permissions with request
 * code 200, so the activity's answer to that request can resume it. Every attempt, whether it
 * succeeds or fails, ends on the UI thread with a toast and a call to the activity's rate dialog.
 */
package com.solritix.lucky.block.adapter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.lucky.block.R;
import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.items.MapItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** One row per file of the mod: a tap downloads that file from the content server into storage. */
public class LoadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ModOrMapDetailActivity activity;
    private final MapItem item;

    public LoadingAdapter(ModOrMapDetailActivity activity, MapItem item) {
        this.activity = activity;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty subclass; the platform's one-TextView row layout
        // is what the cast in onBindViewHolder relies on.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The same name serves as row text, as the last URL segment and as the local file name.
        final String file = item.getFilesLinks().get(position);
        ((TextView) holder.itemView).setText(file);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    download(file);
                } else {
                    // The activity's answer to request 200 goes on with this download.
                    activity.permissionListener = new ModOrMapDetailActivity.PermissionListener() {
                        @Override
                        public void permissionResPositive() {
                            download(file);
                        }
                    };
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return item.getFilesLinks().size();
    }

    private void download(final String file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The target is built before mkdirs, but mkdirs still runs before FileOutputStream
                // opens it, which fails if the folder is missing.
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final File target = new File(folder, file);
                folder.mkdirs();
                String message;
                try (InputStream in = new URL("http://" + activity.getString(R.string.ip_server) + "/ftp/addons/"
                        + item.getId() + "/" + file).openStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream; the loop copies in chunks of up to 8192
                    // bytes until then.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    message = activity.getString(R.string.file_saved, target.getPath());
                } catch (IOException e) {
                    // Deleting the target keeps a partly written file from staying in Downloads
                    // after a failure.
                    target.delete();
                    message = activity.getString(R.string.download_error);
                }
                // message is assigned in two branches, so it is copied to a final local that the
                // Runnable can capture.
                final String text = message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        activity.createRateAppDialog();
                    }
                });
            }
        }).start();
    }
}
