/*
 * Loads images for callers by URL through three layers: an in-memory cache of recent drawables, a
 * file in the app's files directory, and a network download. A single AsyncTask, created by
 * getInstance and run on a two-thread pool, loops over a queue of jobs. addJob answers from memory
 * at once; otherwise a helper thread checks disk and either posts the result back to the caller's
 * thread or queues the job. The loop reads the disk again or downloads, saves the file, and
 * publishes the job so that onJobCompleted runs on the UI thread, refreshes the cache and calls
 * every completer. Jobs are identified by path, so requests for the same URL share one queued job
 * and one download.
 */
package ru.obnevel.vk.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader extends AsyncTask<Void, ImageLoader.Job, Object> {

    /**
     * A request for one image. The path is both the download URL and the identity used for merging
     * and cache lookup, the filename names the file on disk, and the completers are everyone
     * waiting for the result.
     */
    public static class Job
    {
        private String mPath;
        private String mFilename;
        private Drawable mDrawable;
        private ArrayList<Completer> mCompleters = new ArrayList<Completer>();

        public Job(String path, String filename, Completer completer)
        {
            mPath = path;
            mFilename = filename;
            mCompleters.add(completer);
        }
        /**
         * Compares paths only; filename and completers are ignored.
         */
        public boolean isEqualToJob (Job job)
        {
            return job.getPath().equals(mPath);
        }
        public String getPath ()
        {
            return mPath;
        }
        public String getFilename ()
        {
            return mFilename;
        }

        public ArrayList<Completer> getCompleters ()
        {
            return mCompleters;
        }
        public void addCompleter (Completer completer)
        {
            mCompleters.add(completer);
        }
        public boolean removeCompleter (Completer completer)
        {
            return mCompleters.remove(completer);
        }
        public void addCompleters (ArrayList<Completer> aCompleters)
        {
            mCompleters.addAll(aCompleters);
        }
        public void setDrawable (Drawable drawable)
        {
            mDrawable = drawable;
        }
        public Drawable getDrawable ()
        {
            return mDrawable;
        }
    }

    public interface Completer
    {
        void onReceiveImage(Drawable drawable, String path);
    }

    /**
     * Guarded by sSynchObject. It is reset to null when the loop is interrupted, so the next
     * getInstance starts a fresh loader.
     */
    private static ImageLoader sLoader;

    private static final Executor mExecutor = Executors.newFixedThreadPool(2);

    private static Object sSynchObject = new Object();

    /**
     * sCacheKeys holds the paths in sCache ordered from least to most recently used, and the two
     * are updated together.
     */
    private static HashMap<String, Drawable> sCache = new HashMap<String, Drawable>();
    private static ArrayList<String>         sCacheKeys = new ArrayList<String>();

    private ArrayList<Job>   mJobs = new ArrayList<Job>();
    private Context          mContext;

    /**
     * The first call creates and starts the loader and keeps that call's context for all file
     * access. Later calls return the same instance and ignore their context.
     */
    public static ImageLoader getInstance(Context context)
    {
        synchronized (sSynchObject) {
            if (sLoader == null) {
                sLoader = new ImageLoader(context);
                sLoader.executeOnExecutor(mExecutor);
            }

            return sLoader;
        }
    }

    private ImageLoader (Context context)
    {
        mContext = context;
    }

    /**
     * Runs on the caller's thread, which needs a Looper because the Handler below is bound to it;
     * disk hits are delivered back on that thread.
     */
    private void addJob (final Job newJob)
    {
        synchronized (mJobs)
        {
        	// On a memory hit, the path moves to the end of sCacheKeys as most recently used, and
        	// the completers are called synchronously before addJob returns.
        	int pos = sCacheKeys.indexOf(newJob.getPath());
        	Drawable drawable = sCache.get(newJob.getPath());
        	if ((drawable != null) && (pos != -1)){

        		// удаляем с текущей позиции
        		sCacheKeys.remove(pos);

        		// добавляем в последнюю позицию
                sCacheKeys.add(newJob.getPath());

        		newJob.setDrawable(drawable);
        		onJobCompleted(newJob);
        	} else {

                final Handler handler = new Handler();
	            Thread thread = new Thread() {
	                public void run ()
	                {
	                    // The disk read happens while holding mJobs, so the worker loop cannot
	                    // pick up or remove queue entries until it finishes.
	                    synchronized (mJobs)
	                    {
	                        Drawable drawable = load(mContext, newJob.getFilename());
	                        if (drawable == null) {
	                            // If the same path is already queued, its completers are added to
	                            // that job and this one is dropped, so one download serves all
	                            // waiters.
	                            for (Job job : mJobs) {
	                                if (job.isEqualToJob(newJob)) {
	                                    job.addCompleters(newJob.getCompleters());
	                                    return;
	                                }
	                            }

	                            mJobs.add(newJob);
	                        } else {
	                            newJob.setDrawable(drawable);
	                            handler.post(new Runnable() {
	                                @Override public void run() {
	                                    onJobCompleted(newJob);
	                                }
	                            });
	                        }
	                    }
	                }
	            };
	            thread.start();
        	}
        }
    }

    public void addJob (String path, String filename, Completer completer)
    {
        addJob(new Job(path, filename, completer));
    }

    /**
     * Detaches the completer from any queued job with this path. The job stays queued and still
     * downloads. Completers already handed to a memory or disk hit are not affected.
     */
    public void removeJob (String path, Completer completer)
    {
        synchronized (mJobs)
        {
            for (Job job : mJobs)
            {
                if (job.getPath().equals(path))
                {
                    job.removeCompleter(completer);
                }
            }
        }
    }

    /**
     * Always works on the head job. A job leaves the queue only on success; a failing download
     * goes to the end of the queue and is retried after a pause, so it does not hold up the others.
     */
    protected Object doInBackground (Void... params)
    {
        while (true)
        {
            Job job = null;
            synchronized (mJobs)
            {
                // The head is only peeked, not removed, so addJob can still merge completers into
                // it while it loads.
                if (mJobs.size() > 0) job = mJobs.get(0);
            }

            if (job != null) {
                // The disk is checked again before downloading, and a hit skips the network.
                Drawable drawable = load(mContext, job.getFilename());
                if (drawable != null) {
                    synchronized (mJobs) {
                		job.setDrawable(drawable);
                		// Publishing and removal happen under one lock, so no completer can be
                		// merged into the job between the two steps.
                		publishProgress(job);
                		mJobs.remove(job);
                    }
                } else {
                    // файла нет, загружаем из сети
                    try {
                        URL url = new URL(job.getPath());

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // 200000 ms is 200 seconds, used for both the connect and the read
                        // timeout.
                        conn.setReadTimeout(200000 /* milliseconds */);
                        conn.setConnectTimeout(200000 /* milliseconds */);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        conn.setUseCaches(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // Gives null when the stream cannot be decoded, which leaves the job
                        // queued for the retry below.
                        Drawable dg = Drawable.createFromStream(is, "src");
                        is.close();

                        if (dg != null) {
                            synchronized (mJobs) {
                                job.setDrawable(dg);
                                // The file is saved before publishing, so later requests find it
                                // on disk even after it drops out of the memory cache.
                                save(mContext, dg, job.getFilename());
                                publishProgress(job);
                                mJobs.remove(job);
                            }
                        }
                    } catch (Exception e) {
                    }
                    synchronized (mJobs) {
                        // Still queued: the download failed.
                        if (mJobs.remove(job)) {
                            mJobs.add(job);
                            job = null;
                        }
                    }
                }
            }

            // Sleeps 100 ms when the queue is empty or a download failed. An interrupt ends the
            // loop and clears the singleton.
            if (job == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    synchronized (sSynchObject) {
                        sLoader = null;
                    }

                    return null;
                }
            }
        }
    }

    /**
     * AsyncTask delivers this on the UI thread, and each publishProgress call here carries exactly
     * one job.
     */
    @Override protected void onProgressUpdate (Job... values)
    {
        synchronized (mJobs)
        {
            Job job = values[0];
            onJobCompleted(job);
        }
    }

    /**
     * Evicts the least recently used entry when more than 20 are held, before inserting. With 21
     * cached, a new path drops sCacheKeys[0] and the insert brings the count back to 21.
     */
    private void onJobCompleted(Job job) {

        if (sCache.size() > 20){
            sCache.remove(sCacheKeys.get(0));
            sCacheKeys.remove(0);
        }

        sCache.put(job.getPath(), job.getDrawable());
        // Removing and then re-adding the path moves an existing one to the end, so reloading
        // refreshes its recency instead of duplicating it.
        sCacheKeys.remove(job.getPath());
        sCacheKeys.add(job.getPath());

        for (Completer completer : job.getCompleters())
        {
            if (completer != null)
            {
                // Each completer's exception is swallowed, so one failing callback cannot stop the
                // others or the loader.
                try
                {
                	completer.onReceiveImage(job.getDrawable(), job.getPath());
                }
                catch (Throwable t) { }
            }
        }
    }

    @Override protected void onPostExecute (Object result)
    {

    }

    /**
     * The filename is appended to the files directory path with no separator, so it needs a
     * leading "/". "/a.png" lands inside the directory, while "a.png" yields a path ending in
     * "filesa.png". The file is always PNG, which is lossless, so the quality value 90 has no
     * effect.
     */
    public void save(Context context, Drawable drawable, String filename){
        Bitmap bitmap = drawableToBitmap(drawable);
        try {
            String ls = context.getFilesDir().getAbsolutePath();
            FileOutputStream out = new FileOutputStream(ls+filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * A missing, unreadable or undecodable file gives null, which callers treat as a cue to
     * download.
     */
    public Drawable load(Context context, String filename) {
        Drawable dg = null;
        try {
            String ls = context.getFilesDir().getAbsolutePath();
            FileInputStream is = new FileInputStream(ls + filename);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // decodeStream gives null for data it cannot decode, so a corrupt file is treated the
            // same as a missing one.
            if (bitmap != null) dg = new BitmapDrawable(bitmap);
        } catch (IOException e) {
        }

        return dg;
    }
    
    /**
     * A BitmapDrawable yields its own bitmap unchanged. Any other drawable is drawn onto a new
     * ARGB bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) { 
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size, such as a plain color, report -1. Clamping to
            // at least 1 keeps createBitmap from rejecting the size, so such a drawable becomes a
            // 1x1 bitmap.
            width = width > 0 ? width : 1; 
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;             
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); 
            // This overwrites the bounds of the passed drawable as a side effect.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
            drawable.draw(canvas); 
        }

        return bitmap; 
    } 
}
