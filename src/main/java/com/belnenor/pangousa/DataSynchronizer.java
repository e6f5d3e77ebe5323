/*
 * Downloads the garage list for a location and time window held in PangoData, parses it, stores
 * the result back in PangoData and reports progress to registered observers. One shared instance
 * owns one AsyncTask. A start request is skipped while that task runs, and a finished task is
 * replaced first, because an AsyncTask executes only once. The start is announced from
 * onPreExecute, and finished or error updates go through publishProgress, so observers are called
 * on the UI thread. The observer list is guarded by the instance lock.
 */
package com.belnenor.pangousa;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.interfaces.DataSynchronizeSubject;
import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.models.ProgressUpdate;
import com.belnenor.pangousa.parsers.BestParkingXmlParser;
import com.belnenor.pangousa.utils.RestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DataSynchronizer implements DataSynchronizeSubject {

	private final static String TAG = DataSynchronizer.class.getSimpleName();
	private static DataSynchronizer theInstance = null;
	private Context context;
	private PangoData pangoData;
	private ArrayList<DataSynchronizeObserver> observers;
	private AsyncTask<String, ProgressUpdate, Void> getBestParkingGragesFromServerTask;

	private DataSynchronizer(final Context context) {
		// Keeps the application context so the singleton keeps no Activity alive.
		this.context = context.getApplicationContext();
		pangoData = PangoData.getInstance();
		observers = new ArrayList<DataSynchronizeObserver>();

		// Creates the first task in PENDING state, ready for the first start request.
		initGetBestParkingGragesFromXML();
	}

	public static synchronized DataSynchronizer getInstance(final Context context) {
		if (theInstance == null) {
			theInstance = new DataSynchronizer(context);
		}
		return theInstance;
	}

	public void startSynchronizeBestParkingGragesFromServer() {
		if (getBestParkingGragesFromServerTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.i(TAG, "BP task already running do nothing");
		} else {
			// A finished AsyncTask cannot be executed again, so a fresh PENDING one is built
			// before executing.
			if (getBestParkingGragesFromServerTask.getStatus() == AsyncTask.Status.FINISHED) {
				initGetBestParkingGragesFromXML();
			}
			if (getBestParkingGragesFromServerTask.getStatus() == AsyncTask.Status.PENDING) {
				getBestParkingGragesFromServerTask.execute(getBestParkingURLwithParams());
			}
		}
	}

	private String getBestParkingURLwithParams() {
		// Plain token substitution: lon 34.78 and lat 32.08 give
		// ...?lon=34.78&lat=32.08&arr=<arrival>&dep=<departure>&num=50, with each value inserted
		// exactly as PangoData returns it.
		return Consts.URL_BEST_PARKING_BASE.replace("<LON>", pangoData.getBestParkingLon())
				.replace("<LAT>", pangoData.getBestParkingLat())
				+ Consts.BEST_PARKING_ARR_DEP_ADDITION.replace("<ARR>", pangoData.getBestParkingArrival()).replace("<DEP>",
						pangoData.getBestParkingDeparture());
	}

	private void initGetBestParkingGragesFromXML() {
		getBestParkingGragesFromServerTask = new AsyncTask<String, ProgressUpdate, Void>() {
			@Override
			protected void onPreExecute() {
				notifyObservers(new ProgressUpdate(ProgressUpdate.TaskStatus.TASK_STARTED, ProgressUpdate.TaskID.TASK_GET_BEST_PARKING_GARAGES, ""));
			}

			@Override
			protected Void doInBackground(String... bestParkingUrl) {
				try {
					if (RestUtil.isInternetConnectionExists(context)) {
						// Only one URL is passed, by startSynchronizeBestParkingGragesFromServer.
						loadXmlFromNetwork(bestParkingUrl[0]);
						// Reported only after the parsed garages are stored in PangoData.
						publishProgress(new ProgressUpdate(ProgressUpdate.TaskStatus.TASK_FINISHED, ProgressUpdate.TaskID.TASK_GET_BEST_PARKING_GARAGES, null));
					} else {
						publishProgress(new ProgressUpdate(ProgressUpdate.TaskStatus.TASK_ERROR, ProgressUpdate.TaskID.TASK_GET_BEST_PARKING_GARAGES, context
								.getResources().getString(R.string.internet_connection_error)));
					}
				} catch (IOException e) {
					publishProgress(new ProgressUpdate(ProgressUpdate.TaskStatus.TASK_ERROR, ProgressUpdate.TaskID.TASK_GET_BEST_PARKING_GARAGES, e.getMessage()));
				} catch (XmlPullParserException e) {
					publishProgress(new ProgressUpdate(ProgressUpdate.TaskStatus.TASK_ERROR, ProgressUpdate.TaskID.TASK_GET_BEST_PARKING_GARAGES, e.getMessage()));
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(ProgressUpdate... progress) {
				// Runs on the UI thread; only the first element is forwarded, and each
				// publishProgress call in this task passes exactly one.
				notifyObservers(progress[0]);
			}
		};
	}

	@Override
	public synchronized void registerDataSynchronizeObserver(DataSynchronizeObserver observer) {
		// Null and duplicate registrations are ignored.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public synchronized void removeDataSynchronizeObserver(DataSynchronizeObserver observer) {
		if (observer != null) {
			observers.remove(observer);
		}
	}

	@Override
	public synchronized void notifyObservers(ProgressUpdate progress) {
		int size = observers.size();
		// Iterating from the end lets an observer remove itself during onUpdate without skipping
		// the others; the lock is reentrant, so that removal from the same thread does not block.
		for (int i = size - 1; i >= 0; i--) {
			observers.get(i).onUpdate(progress);
		}
	}

	private void loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		BestParkingXmlParser bestParkingXmlParser = new BestParkingXmlParser();
		ArrayList<BestParkingGarage> garages = null;

		try {
			stream = downloadUrl(urlString);
			garages = bestParkingXmlParser.parse(stream);
			// Reached only after a full parse, so a download or parse failure leaves the stored
			// garages untouched.
			pangoData.setBestParkingGarages(garages);
		} finally {
			if (stream != null) {
				// Closed even when parsing throws.
				stream.close();
			}
		}
	}

	// Given a string representation of a URL, sets up a connection and gets an input stream.
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Timeouts are 15 s to connect and 10 s for each read.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		String userpassword = Consts.BEST_PARKING_USER_NAME + ":" + Consts.BEST_PARKING_PASSWORD;
		// Basic authentication sends base64 of user:password; NO_WRAP keeps a line break out of
		// the header value.
		conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userpassword.getBytes(), Base64.NO_WRAP)));

		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}

}
