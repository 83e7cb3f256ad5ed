/*
 * Resolves a content or file Uri to a filesystem path. getPathFromUri sorts document URIs by
 * provider authority. External-storage ids map onto the stored card root or the primary storage
 * directory, and downloads and media ids are looked up in the MediaStore "_data" column. Other
 * content URIs are queried directly. uriToFile wraps the result in a File, first expanding a
 * leading "primary".
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.logging.AppLog;

import caldalio.youtube.downloader.YTD;

import java.io.File;

public class UriPathResolver {
	static  String logTag = "n";
	
	/**
	 * Returns the "_data" value of the first row. It returns null when there is no cursor, no row,
	 * or any exception, and the cursor is closed in every case.
	 */
	public static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
	    Cursor cursor = null;
	    String column = "_data";
	    String[] projection = {
	            column
	    };

	    try {
	        cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
	                null);
	        if (cursor != null && cursor.moveToFirst()) {
	            int column_index = cursor.getColumnIndexOrThrow(column);
	            return cursor.getString(column_index);
	        }
	    } catch (Exception e) {
	        AppLog.error(logTag, "path util exception: ", e);
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    return null;
	}
	
	private static boolean isExternalStorageDocument(Uri uri) {
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	public static File uriToFile (Uri uri) {
		String path = null;
		try {
			path = getPathFromUri(uri);												
			// The root is the STORAGE_ROOT_EXTERNAL setting, defaulting to the external storage
			// directory, plus "/". String.replace swaps every occurrence of "primary", not only
			// the leading one.
			if (path != null && path.startsWith("primary")) {
	    		path = path.replace("primary", YTD.settings.getString("STORAGE_ROOT_EXTERNAL", Environment.getExternalStorageDirectory().getAbsolutePath())+ "/");
	    	}
		} catch (NullPointerException e) {
			AppLog.warn("NPE getting path from uri " + uri.toString(), logTag);
			return null;
		}
		
		if (path != null) {
			return new File(path);
		} else {
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public static String getPathFromUri(Uri uri) {

	    String selection = null;
	    String[] selectionArgs = null;
	    if (DocumentsContract.isDocumentUri(YTD.getAppContext(), uri)) {
	        if (isExternalStorageDocument(uri)) {
	            final String docId = DocumentsContract.getDocumentId(uri);
	            AppLog.info("docId: " + docId, logTag);
	        	
                // External storage document ids look like "<volume>:<relative path>". An id
                // starting with the stored removable-card UUID has its "<uuid>:" prefix swapped
                // for the stored card root. Any other id, or any id while no UUID is stored, is
                // resolved against the primary external storage directory.
                String[] split = docId.split(":");
                final String docIdRemSdcard = YTD.settings.getString("REM_SDCARD_UUID", "");
                
	            if (!docIdRemSdcard.isEmpty() && docId.startsWith(docIdRemSdcard)) {
	            	AppLog.info("remSdcardUuid: " + docIdRemSdcard, logTag);            	
	            	AppLog.info("docId startsWith remSdcardUuid", logTag);            	
	            	AppLog.info("STORAGE_ROOT_REM_SDCARD: " + YTD.settings.getString("STORAGE_ROOT_REM_SDCARD", ""), logTag);
	            	
	            	// Only the "<uuid>:" prefix is replaced, so a stored root "/storage/X/" with
	            	// an id "<uuid>:Movies" gives "/storage/X/Movies". The stored root therefore
	            	// needs its trailing slash.
	            	String storage_root_rem_sdcard = docId.replace(docIdRemSdcard + ":", YTD.settings.getString("STORAGE_ROOT_REM_SDCARD", ""));
	            	
	            	AppLog.info("storage_root_rem_sdcard: " + storage_root_rem_sdcard, logTag);
	            	
	            	return storage_root_rem_sdcard;
	            }
	        	
	            // ExternalStorageProvider
	            String s = Environment.getExternalStorageDirectory() + "/" + split[1];
                AppLog.info("s: " + s, logTag);
	            return s;
	        } else if (isDownloadsDocument(uri)) {
	            final String id = DocumentsContract.getDocumentId(uri);

	            try {
		            // For an "msf:" id, the part after ":" is looked up as _id in
		            // MediaStore.Downloads. Any other id must be a plain number, or Long.parseLong
		            // throws and null is returned.
		            if (id.startsWith("msf")) {
						String[] split = id.split(":");
						final String[] selectionArgs2 = new String[] {
								split[1]
							};
						final String selection2 = "_id=?";
						final Uri contentUri2 = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
						
						return queryDataColumn(YTD.getAppContext(), contentUri2, selection2, selectionArgs2);
		            }

					final Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

					return queryDataColumn(YTD.getAppContext(), contentUri, null, null);
	            } catch (Exception e) {
					AppLog.warn("Exception parsing download-document uri " + uri, logTag);
	            	return null;
				}
	        } else if (isMediaDocument(uri)) {
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            final String type = split[0];

	            // An unknown type leaves uri unchanged, so the query below runs on the document
	            // URI itself with the _id selection.
	            if ("image".equals(type)) {
	                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            } else if ("video".equals(type)) {
	                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	            } else if ("audio".equals(type)) {
	                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            }

	            selection = "_id=?";
	            selectionArgs = new String[] {
	                    split[1]
	            };
	        }
	    }
	    // Media documents arrive here with their selection set, since the other document branches
	    // have already returned. Other content URIs are queried with no selection.
	    if ("content".equalsIgnoreCase(uri.getScheme())) {
	        String[] projection = {
	                MediaStore.Images.Media.DATA
	        };
	        Cursor cursor = null;
	        try {
	            cursor = YTD.getAppContext().getContentResolver()
	                    .query(uri, projection, selection, selectionArgs, null);
	            if (cursor != null) {
	            	// MediaStore.Images.Media.DATA is the "_data" column, the same one
	            	// queryDataColumn reads.
	            	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                if (cursor.moveToFirst()) {
	                    return cursor.getString(column_index);
	                }
	            }
	        } catch (Exception e) {
	        } finally {
	            if (cursor != null)
	                cursor.close();
	        }
	    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
	        return uri.getPath();
	    }

	    // Reached when a content query found nothing or failed, and for schemes other than content
	    // and file. The URI's path is then returned unchanged.
	    return uri.getPath();
	}

	private static boolean isDownloadsDocument(Uri uri) {
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private static boolean isMediaDocument(final Uri uri) {
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
