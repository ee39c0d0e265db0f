/*
 * Downloads a URL to a local file and reports percent progress to observers. download escapes
 * spaces and hashes in the URL, sets timeouts and request headers, then copies the response to the
 * target file in 64 KiB chunks. The headers are the cookie from Remote, the token pair from the
 * default preferences and the mobile and clientId markers. Every failure becomes a
 * ConnectException with a localized message, and both streams are closed in all cases.
 */
package dorberix.verbtex.synctask;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.Observable;

public class FileDownloader extends Observable {
	private final static ILogger logger = LogManager.getLogger();

	private final Context context;
	
	public FileDownloader(Context context) {
		this.context = context;
	}
	
	/**
	 * fileSizeInBytes only drives the percentage; zero or a negative value turns progress
	 * notifications off, and the received size is not compared with it.
	 */
	public void download(String urlString, File targetFile, long fileSizeInBytes) throws ConnectException {
		URL url;
		int bytesReadTotal;
		int count;
		// 65536 bytes, that is 64 KiB per read.
		byte[] data = new byte[65536];
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		
	    try {
	    	// Only spaces and '#' are escaped; an unescaped '#' would be read as a fragment and
	    	// cut off, e.g. 'a b#1.pdf' becomes 'a%20b%231.pdf'.
	    	urlString = urlString.replace(" ", "%20").replace("#", "%23");
	        url = new URL(urlString);
	        URLConnection urlConnection = url.openConnection();
	        urlConnection.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
	        urlConnection.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);
			if(Remote.cookie != null) {
				urlConnection.setRequestProperty("Cookie", Remote.cookie);
			}
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String verToken = preferences.getString("Ver-Token", null);
            String secFgp = preferences.getString("Ver-Sec-Fgp", null);
            // The two token headers are sent together or not at all.
            if(verToken != null && secFgp != null) {
                urlConnection.setRequestProperty("Ver-Token", verToken);
                urlConnection.setRequestProperty("Ver-Sec-Fgp", secFgp);
            }
			urlConnection.setRequestProperty("mobile", "a");
			urlConnection.setRequestProperty("clientId", "" + Global.clientId);
	        urlConnection.connect();
	 
	        // For an HTTP URL, getInputStream reports statuses such as 404 as a
	        // FileNotFoundException while bis is still null, which the catch below tells apart.
	        bis = new BufferedInputStream(urlConnection.getInputStream());
	        fos = new FileOutputStream(targetFile);
	        // An empty response reads -1 at once, so nothing is written and the target file is
	        // left empty.
	        count = bis.read(data);
	        // The first chunk counts too; the loop adds each later one after reading it.
	        bytesReadTotal = count;
	        
            while (count != -1) {
            	fos.write(data, 0, count);
                count = bis.read(data);
                if(count != -1) {
                	bytesReadTotal += count;
                	if(fileSizeInBytes > 0) {
                		// Percent is computed in doubles, e.g. 131072 of 262144 bytes gives 50;
                		// the first chunk is counted but not reported, and a size below the real
                		// one gives values above 100.
                		notifyObservers((int)(((double)bytesReadTotal/(double)fileSizeInBytes)*100));
                	}
                }
            }
	    } catch(SSLException ex){
	        logger.error(ex, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + ex.getMessage()); 
	        // An SSL failure is reported to the user as no internet connection.
	        throw new ConnectException(context.getString(R.string.errorNoInternetConnection), ex);
	    } catch(FileNotFoundException ex) {
	    	// A null bis means the stream never opened, so the server side failed; otherwise
	    	// FileOutputStream could not open targetFile.
	    	if(bis == null) {
	    		logger.error(ex, "Could not download file");
	    		throw new ConnectException(context.getString(R.string.errorNoInternetConnection), ex);
	    	}
	    	logger.error(ex, "Could not store file");
	    	throw new ConnectException(context.getString(R.string.errorStorageNotWritable), ex);
	    } catch (Exception ex) {
	    	logger.error(ex, "Could not download file");
	    	throw new ConnectException(context.getString(R.string.errorNoInternetConnection), ex);
		} finally {
	        // Closes even after a partial write, so a failed download can leave a truncated target
	        // file behind.
	        if(fos != null) {
	            try {
	                fos.close();
	            } catch (IOException ex) {
	                logger.error(ex, "Could not close fos stream.");
	            }
	        }
	        if(bis != null) {
	        	try {
	        		bis.close();
	        	} catch(IOException ex) {
	        		logger.error(ex, "Could not close bis stream.");
	        	}
	        }
	    }
	}
}
