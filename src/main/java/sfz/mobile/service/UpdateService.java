/*
 * Downloads a package file from a URI passed in the start intent through the system
 * DownloadManager, then opens it with the package installer. onStartCommand derives the file name,
 * deletes any old copy, registers a completion receiver and calls download, which stores the
 * enqueue id the receiver checks against. The service stops itself once the installer is launched.
 */
package sfz.mobile.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class UpdateService extends Service {
    private DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue; the receiver ignores completion broadcasts whose
     * download id differs.
     */
    private long enqueue;
    private BroadcastReceiver receiver;
private String uri;
private String appname;
    @Override
    public void onCreate() {
        Log.i("download","hi2");

        Log.i("download","hi2");

        Log.i("download","hi2");

        Log.i("download","hi2");
        super.onCreate();
        Log.i("download","hi2");

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uri= intent.getStringExtra("downloadUri");
        Log.i("download",uri);
        Log.i("uri", "onStartCommand: "+uri);
        // Name is the text after the last slash, e.g. "files/app.apk" gives "app.apk"; with no
        // slash lastIndexOf is -1 and the whole string is used.
        appname=uri.substring(uri.lastIndexOf("/")+1);
        Log.i("appname", "onStartCommand: "+appname);
        File f=new File(Environment.getExternalStorageDirectory()+ "/download/"+appname);
        // Removes an earlier copy at the same path the installer intent later opens.
        if(f.exists()){
          f.delete();
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue) {
                    return;
                }
                // Unregistered first so this receiver acts only once for the download.
                unregisterReceiver(this);
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+ "/download/"+appname)), "application/vnd.android.package-archive");
                startActivity(intent1);
               stopSelf();
            }
        };
        // Registered before enqueueing so a quick completion broadcast is not missed.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        download();
        // Asks the system to restart the service with the same intent if it is killed.
        return START_REDELIVER_INTENT;
    }

    private void download(){
        Log.i("download","hi1");
        dm=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(uri));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appname);
        enqueue = dm.enqueue(request);
    }

}
