/*
 * Copies and deletes files on storage that java.io may not be able to write, falling back to the
 * Storage Access Framework. For the fallback, a file path is mapped to a DocumentFile under a tree
 * URI. The tree document id yields a volume id and a folder. The volume's mount path comes from a
 * reflective lookup from API 28, a StorageVolume parcel below it, or the removable card root
 * derived from the app's external dirs as a last resort. That prefix is stripped from the path and
 * the rest is walked one segment at a time. copyFile gets the tree URI string from its caller,
 * while deleteFile reads it from YTD.safTreeUris, keyed by the parent folder.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import app.logging.AppLog;

import androidx.documentfile.provider.DocumentFile;

import caldalio.youtube.downloader.YTD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class StorageFileUtils {
	private static final String TAG = "i";

	/**
	 * Opens src first. When isFileWritable passes for dst, copies with one channel transfer.
	 * Otherwise resolves dst under the tree URI fileLocation and streams 4096-byte chunks. Returns
	 * false on any exception, when no document is resolved, or when no output stream is opened.
	 */
	public static boolean copyFile(String fileLocation, File src, File dst) {
	    FileInputStream fis = null;

	    try {
	        fis = new FileInputStream(src);
	        
	        // The probe has no lasting effect on dst: if it did not exist before, the file it
	        // creates is deleted again.
	        if (isFileWritable(dst)){
		        AppLog.info("File copy using standard way", TAG);
	        	
	        	try (FileOutputStream fos = new FileOutputStream(dst)) {
	        	    FileChannel src_channel = fis.getChannel();
	                FileChannel dst_channel = fos.getChannel();
	            
	                // Transfers src.size() bytes starting at offset 0. fos is closed by
	                // try-with-resources and fis by the finally below.
	                src_channel.transferTo(0, src_channel.size(), dst_channel);
	        	}
	            
	        } else {
	        	AppLog.info("File copy using SAF", TAG);

	        	DocumentFile destFile = findDocumentFile(fileLocation, dst, true);

	    	    if (destFile != null) {
	                try (OutputStream fileOutput = YTD.getAppContext().getContentResolver().openOutputStream(destFile.getUri())) {
	                    if (fileOutput != null) {
		                    byte[] buf = new byte[4096];
	
		                    int len;
		                    // fis has not been read yet, so streaming starts at the beginning of
		                    // src.
		                    while ((len = fis.read(buf)) != -1) {
		                        fileOutput.write(buf, 0, len);
		                    }
	
		                    return true;
	                    }
	                }
	                // no stream for the document: nothing was copied
	                return false;
	    	    } else {
	    	    	return false;
	    	    }
	        }
	        
	    } catch (Exception e) {
	        AppLog.error(TAG, "Error when copying file from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath(), e);
	        return false;
	    } finally {
	        try {
	            // Runs on every return path, including the SAF returns inside the try. When
	            // opening src threw, fis is null and the exception from close is swallowed by the
	            // empty catch.
	            fis.close();
	        } catch (Exception e) {}
	    }

	    // Reached only after the channel transfer finished without exception.
	    return true;
	}

	/**
	 * Unlike copyFile, errors opening either file are thrown to the caller. If only the output
	 * fails to open, the input channel is closed first. Errors during the transfer itself are only
	 * logged, so the method then returns normally.
	 */
	public static void copyFileChannel(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel;
	    try {
	        outChannel = new FileOutputStream(dst).getChannel();
	    } catch (IOException e) {
	        inChannel.close();
	        throw e;
	    }
	    try {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } catch (Exception e) {
	    	AppLog.error(TAG, "file copy exception", e);
	    } finally {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Tries File.delete first, then the SAF document found through the tree URI stored for the
	 * parent folder. It returns false when no document is found or any exception occurs.
	 */
	public static boolean deleteFile (File file) {
		if (file.delete()) {
			AppLog.info("standard deletion of '" + file.getAbsolutePath() + "' OK", TAG);
			return true;
		} else {
			AppLog.warn("standard deletion of '" + file.getAbsolutePath() + "' failed!", TAG);
			
			try {
				// The lookup key is the exact string from File.getParent, so a stored entry must
				// use that same form.
				String fileUriString = getStoredUriForParent(file);										
				AppLog.debug("uri string: " + fileUriString, TAG);
	        	DocumentFile df = null; 
	        	
	        	// create is false, so a lookup for deletion never creates folders or files.
	        	df = findDocumentFile(fileUriString, file, false);
	        	
	        	if (df != null) {
	        		boolean result = df.delete();
	        		AppLog.info("'Document File' deletion result for '" + file.getAbsolutePath() + "' : " + result, TAG);
	        		return result;
	        	} else {
	        		AppLog.warn("null 'Document File' for '" + file.getAbsolutePath() + "'", TAG);
	        		return false;
	        	}
	        	            
			} catch (Exception e) {
				AppLog.warn("Exception deleting Document File for '" + file.getAbsolutePath() + "'", TAG);
				return false;
			}     
		}    	
	}

	/**
	 * Maps a filesystem path onto a document under the tree URI by stripping the folder the tree
	 * points to and walking the remaining segments, creating the missing ones when create is set.
	 * Returns null for an empty URI string, an unresolvable canonical path, an unknown base folder
	 * or, without create, a missing document.
	 */
	private static DocumentFile findDocumentFile(String fileUriString, File requestedFile, boolean create) {
		
		String baseFolder;
		
		if (fileUriString.isEmpty()) {
			return null;
		}
		
		Uri treeUri = Uri.parse(fileUriString);
		
		String fullPath = "";
		try {
			// The canonical path has symlinks resolved, so the prefix checks below compare against
			// it in that form.
			fullPath = requestedFile.getCanonicalPath();
			AppLog.debug("@@@canonical path: " + fullPath, TAG);
		} catch (IOException e) {
			return null;
		}
		
		try {
			// From API 28 the volume path comes from the reflective volume lookup. The result is
			// dropped unless the requested file lies inside it; File.separator (volume not found)
			// is dropped too, as every path lies inside it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				// Example: volume path "/storage/X" and tree folder "Movies" give
				// "/storage/X/Movies".
				baseFolder = joinVolumePath(treeUri, getVolumePathById(getVolumeIdFromUri(treeUri)));
				
				if (baseFolder == null || baseFolder.equals(File.separator) || !fullPath.startsWith(baseFolder)) {
					baseFolder = null;
				}
				
			} else {
				final StorageVolume storageVolume = ((StorageManager) YTD.getAppContext().getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(requestedFile);
				
		    	if (storageVolume.getUuid().equals(getVolumeIdFromUri(treeUri))) {
		    		// The path is read as the third value in the parcel, after discarding a String
		    		// and an int. This relies on the order in which StorageVolume writes itself to
		    		// a parcel.
		    		Parcel storageVolumeParcelWrapper = Parcel.obtain();
		            storageVolume.writeToParcel(storageVolumeParcelWrapper, 0);
		            storageVolumeParcelWrapper.setDataPosition(0);
		            
		            storageVolumeParcelWrapper.readString(); //junk to discard
		            storageVolumeParcelWrapper.readInt(); //junk to discard
		            
		            String path = storageVolumeParcelWrapper.readString();
		            
		            // The parcel goes back to the pool here and is not touched afterwards.
		            storageVolumeParcelWrapper.recycle();
		            
		            baseFolder = joinVolumePath(treeUri, path);
		            
		            AppLog.debug("@@@baseFolder: " + baseFolder, TAG);
		    	} else {
		    		baseFolder = null;
		    	}
			}	        
		} catch (Exception e) {
			baseFolder = null;
			AppLog.warn("@@@Exception getting baseFolder", TAG);
		}
        
        if (baseFolder == null) {                
            // if the above failed, find the external sdcard path manually
            String externalRoot = findExternalRoot(requestedFile);
            AppLog.debug("@@@baseFolder: " + externalRoot, TAG);
            if (externalRoot != null) {
                // The tree may point to a folder of the card: paths are taken from that folder,
                // and a file outside it has no document under the tree.
                baseFolder = joinVolumePath(treeUri, externalRoot);
                // The separator is appended so that "/storage/X/Movies2/a" is not taken as lying
                // inside "/storage/X/Movies".
                if (!fullPath.startsWith(baseFolder + File.separator)) {
                    baseFolder = null;
                }
            }
        }
        
        if (baseFolder == null) {
            return null;
        }

        // Drops baseFolder and one separator: "/storage/X/Movies/a/b.mp4" with baseFolder
        // "/storage/X/Movies" gives "a/b.mp4".
        String relativePath = fullPath.substring(baseFolder.length() + 1);

		DocumentFile destFile = DocumentFile.fromTreeUri(YTD.getAppContext(), treeUri);
		String[] parts = relativePath.split("/");
		
		for (int i=0; i<parts.length; i++) {
			// Each segment is looked up by display name among the children of the current
			// document.
			DocumentFile nextDocument = destFile.findFile(parts[i]);

		    // create the directory if we can't find it
		    if (nextDocument == null) {
		    	if (!create) {
		    		return null;
		    	}
		    	// For "a/b.mp4", folder "a" is created first, then file "b.mp4" inside it. A null
		    	// from createFile on the last segment makes the method return null.
		    	if (i < parts.length - 1) {
		    		nextDocument = destFile.createDirectory(parts[i]);
		    	} else {
		    		nextDocument = destFile.createFile("video/*", parts[i]);
		    	}
		    }
		    
		    destFile = nextDocument;
		}
		if (destFile != null) {
			return destFile;
		} else {
			return null;
		}
	}

	/**
	 * Returns the text between the first and second ":" of the tree document id. "X:Movies/Clips"
	 * gives "Movies/Clips". "X:" splits into just {"X"}, because trailing empty strings are
	 * dropped, so it yields File.separator, meaning the volume root.
	 */
	private static String getTreeVolumeRelativePath(Uri treeUri) {        
	    String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
	    String[] split = treeDocId.split(":");
	    String relativeCurrPath = null;

	    if (split.length >= 2) {
	        relativeCurrPath = split[1];
	    } else {
	        relativeCurrPath = File.separator;
	    }

	    if (relativeCurrPath != null) {                
	        return relativeCurrPath;
	    } else {
	        return File.separator;
	    }
	}
	
    /**
     * Returns the card root only when the file's canonical path starts with it, otherwise null. An
     * IOException also gives null.
     */
    private static String findExternalRoot(File file) {
        String storageRoot = getExternalSdcardRoot();
        String rootCanon;
		try {
			rootCanon = file.getCanonicalPath();
			// "" means no removable card: it is not a root of every path.
			if (!storageRoot.isEmpty() && rootCanon.startsWith(storageRoot)) {
	            return storageRoot;
	        }
		} catch (IOException e) {}
        return null;
    }
    
    /**
     * Scans the app's "external" dirs other than the primary one and cuts each at "/Android/data".
     * For example, "/storage/X/Android/data/pkg/files/external" gives "/storage/X". The result is
     * canonicalised where possible. With several secondary dirs, the last one wins.
     */
    private static String getExternalSdcardRoot() {
        String s = "";
        for (File file : YTD.getAppContext().getExternalFilesDirs("external")) {
            if (file != null && !file.equals(YTD.getAppContext().getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                	AppLog.warn("Unexpected external file dir: " + file.getAbsolutePath(), TAG);
                } else {
                	s = file.getAbsolutePath().substring(0, index);
                	
                	try {
                        File f = new File(s);
                        s = f.getCanonicalPath();
                    } catch (IOException e) {} // keep non-canonical path
                }
            }
        }
        return s;
    }
	
	/**
	 * Does the same joining as joinVolumePath, but looks the volume path up from the tree URI
	 * itself. It returns null for a null URI and File.separator when the volume is not found.
	 * "primary:Download" on a primary volume at "/storage/emulated/0" gives
	 * "/storage/emulated/0/Download".
	 */
	public static String getFullPathFromTreeUri (Uri treeUri){      
	    if (treeUri == null) {
	    	return null;
	    }
	    
	    String volumePath = getVolumePathById(getVolumeIdFromUri(treeUri));
	    
	    if (volumePath == null) {                
	        return File.separator;
	    }
	    
	    if (volumePath.endsWith(File.separator)) {
	        volumePath = volumePath.substring(0, volumePath.length() - 1);
	    }
	    
	    String documentPath = getTreeVolumeRelativePath(treeUri);

	    if (documentPath.endsWith(File.separator)) {
	        documentPath = documentPath.substring(0, documentPath.length() - 1);
	    }

	    if (documentPath.length() > 0) {
	        if (documentPath.startsWith(File.separator)) {
	            return volumePath + documentPath;
	        } else {
	            return volumePath + File.separator + documentPath;
	        }
	    } else {
	        return volumePath;
	    }
	}    	
	
	/**
	 * Trailing separators are removed from both parts, which are then joined with exactly one. A
	 * null volumePath yields File.separator, which findDocumentFile rejects as "volume not found".
	 */
	private static String joinVolumePath(Uri treeUri, String volumePath) {          
	    if (treeUri == null) {
	    	return null;
	    }
	           	    
	    if (volumePath == null) {               
	        return File.separator;
	    }
	    
	    if (volumePath.endsWith(File.separator)) {
	        volumePath = volumePath.substring(0, volumePath.length() - 1);
	    }
	    
	    String documentPath = getTreeVolumeRelativePath(treeUri);
	    
	    if (documentPath.endsWith(File.separator)) {
	        documentPath = documentPath.substring(0, documentPath.length() - 1);
	    }

	    if (documentPath.length() > 0) {
	        if (documentPath.startsWith(File.separator)) {
	            return volumePath + documentPath;
	        } else {
	            return volumePath + File.separator + documentPath;
	        }
	    } else {
	        return volumePath;
	    }
	}
	
	/**
	 * Like getExternalSdcardRoot, but keeps the whole app-specific directory instead of cutting it
	 * at "/Android/data". The last non-primary entry wins.
	 */
	public static String getSecondaryStorageRoot() {
        String s = "";
              
        for (File file : YTD.getAppContext().getExternalFilesDirs("")) {
            if (file != null && !file.equals(YTD.getAppContext().getExternalFilesDir(""))) {
            	s = file.getAbsolutePath();
            	
            	try {
                    File f = new File(s);
                    s = f.getCanonicalPath();
                } catch (IOException e) {} // keep non-canonical path                
            }
        }
        
        return s;
	}
	
	/**
	 * Returns the stored tree URI string, or the getString default when the parent folder has no
	 * entry.
	 */
	private static String getStoredUriForParent(File file) {
    	String string = YTD.safTreeUris.getString(file.getParent(), "");
		AppLog.info("@@@path: " + file.getParent() + "; uri: " + string, TAG);

    	return string;
    }
	
    /**
     * Takes the text before the first ":": "primary:Download" gives "primary".
     */
    private static String getVolumeIdFromUri(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] split = docId.split(":");

        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }
    
    /**
     * Id "primary" matches the volume flagged as primary, and any other id matches a volume with
     * an equal UUID. Returns null when nothing matches or any reflective call throws.
     */
    private static String getVolumePathById(String volumeId){
        try{
            String path = null;
            // look up the volume through the hidden StorageManager.getVolumeList() via reflection
            StorageManager sm = (StorageManager) YTD.getAppContext().getSystemService(Context.STORAGE_SERVICE);
            Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
    
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getUuid = clazz.getMethod("getUuid");
            Method getPath = clazz.getMethod("getPath");
            Method isPrimary = clazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(sm);

            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);

                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && "primary".equals(volumeId))
                    return (String) getPath.invoke(storageVolumeElement);

                // other volumes?
                if (uuid != null && uuid.equals(volumeId))
                    return (String) getPath.invoke(storageVolumeElement);
            }

            return path;
        }catch(Exception ex){
            return null;
        }
    }
    
    /**
     * Opens the file in append mode so existing content is not truncated. The result is
     * canActually the canWrite value, taken only after the open succeeded.
     */
    private static boolean isFileWritable(File file) {
        boolean isExisting = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) { }
        }
        catch (FileNotFoundException e) {
            return false;
        }
        
        boolean result = file.canWrite();
        
        if (!isExisting) {
            file.delete();
        }

        return result;
    }
}
