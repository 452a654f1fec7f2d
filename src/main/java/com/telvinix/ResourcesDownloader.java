/*
 * Downloads and installs game resources, either as a server-hosted versions file, changed zip
 * archives and a game pack, or as APK expansion files unpacked into the files directory. Each
 * download is started through FileDownload, and its completion callback (downloadState) decides
 * the next step, so the whole process runs as a chain of callbacks. The shared flags and the
 * static filesToDownload queue carry the state between steps. OnFinishDownload ends a run by
 * checking the pack's MD5 against the downloaded versions file, and cancel stops the chain through
 * stopUnpacking.
 */
package com.telvinix;

import com.telvinix.apkexpansion.ApkExpansionFiles;
import com.telvinix.apkexpansion.ApkExpansionFilesCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourcesDownloader 
{
	/**
	 * Name given to the pack file in filesDir once its MD5 matches the downloaded versions file.
	 */
	private final String GAME_PACK = "game.pack";
	
	private FileDownload fileDownloader;
	private String resourcesFile;
	private File versionFile;
	private File filesDir;
	private String downloadLink;
	/**
	 * These three flags record which stage downloadComplete has reached: versions file, then the
	 * zip queue, then the pack; start resets all of them.
	 */
	private boolean packDownloaded;
	private boolean versionDownloaded;
	private boolean filesDownloaded;
	/**
	 * Set only by cancel and never cleared, so a cancelled instance stays stopped; it is polled
	 * inside the unpack and checksum loops and after each unpack.
	 */
	private volatile boolean stopUnpacking;
	private boolean useExpansion;
	private File obbFilesDir;
	
	/**
	 * Set by getFilesList when the pack MD5 in the old and new versions files match, so
	 * OnFinishDownload only renames the versions file instead of hashing the pack.
	 */
	private boolean packDownloadNotNeed = false;
	
	// list of pairs: { url, file name, ... } for expansion files, { zip name, md5, ... } otherwise
	private static ArrayList<String> filesToDownload = new ArrayList<String>();
	private ResourcesDownloadState callback;
	
	private ResourcesDownloader(String resFile, File verFile, File fiDir, String gpackUrl, ResourcesDownloadState cb) 
	{
		resourcesFile = resFile;
		versionFile = verFile;
		filesDir = fiDir;
		downloadLink = gpackUrl;
		callback = cb;
	}
	
	// resFile - local file name (without path) for downloaded game pack
	// verFile - versions file
	// fiDir - directory for files
	// gpackUrl - URL of server with files
	// cb - callback for download/unpack/install processes
	public static ResourcesDownloader downloadResources(final String resFile, final File verFile, final File fiDir,
			final String gpackUrl, final ResourcesDownloadState cb) 
	{
		// Without expansion files the first download, the versions file, begins at once.
		final ResourcesDownloader d = new ResourcesDownloader(resFile, verFile, fiDir, gpackUrl, cb);
		
		d.start();
		
		return d;
	}
	
	// resFile - local file name (without path) for downloaded game pack
	// verFile - versions file
	// fiDir - directory for files
	// gpackUrl - URL of server with files
	// cb - callback for download/unpack/install processes
	// useExpansionFiles - download the APK expansion files instead
	public static ResourcesDownloader downloadResources(	final String resFile, final File verFile, final File fiDir,
															final String gpackUrl, final ResourcesDownloadState cb,
															final boolean useExpansionFiles)
	{
		final ResourcesDownloader d = new ResourcesDownloader(resFile, verFile, fiDir, gpackUrl, cb);
		d.useExpansion = useExpansionFiles;
		d.obbFilesDir = new File(ApkExpansionFiles.getExpansionFilesDir());
		// Unless ApkExpansionFiles.checkSuccessed returns 1, start waits for the expansion
		// callback, and an error there is reported to cb as a license failure.
		if (ApkExpansionFiles.checkSuccessed() != 1) {
			ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {			
				@Override
				public void onSuccess() {
					d.start();
				}
				
				@Override
				public void onError(int reason) {
					d.callback.onError("Can't check the license");
				}
			});
		} else {
			d.start();
		}
		
		return d;
	}
	
	public void cancel() 
	{
		synchronized (this) 
		{
			// The flag is written before the downloader is cancelled, so a download that completes
			// meanwhile sees it and does not queue the next one.
			stopUnpacking = true;			
		}
		if (fileDownloader != null)
			fileDownloader.cancel();
	}
	
	// start downloading
	private void start() 
	{
		if(!useExpansion) 
		{
			try 
			{
				if (downloadLink == null) 
				{
					callback.onError("download link is absent");
					return;
				}
				packDownloaded = false;
				versionDownloaded = false;
				filesDownloaded = false;
				// The first request fetches the versions file; its completion enters the
				// versionDownloaded branch of downloadState.
				fileDownloader = FileDownload.startDownload(downloadLink + "/" + versionFile.getName(), filesDir, downloadState, false);	
			}
			catch (IOException e) 
			{
				callback.onError(e.getMessage());
			}
		}
		else
		{
			try 
			{
				// Each expansion file adds two entries, URL then file name, so entry 0 is always a
				// URL and entry 1 its local name.
				filesToDownload.clear();
				for (int i = 0; i < ApkExpansionFiles.getExpansionFilesCount(); ++i)
				{
					String curURL = ApkExpansionFiles.getExpansionURL(i);
					if (curURL == null) 
					{
						callback.onError("download link is absent");
						return;
					}
					filesToDownload.add(curURL);		//url
					
					curURL = ApkExpansionFiles.getExpansionFileName(i);
					filesToDownload.add(curURL);		//filename
				}
				if (filesToDownload.size() == 0) 
				{
					callback.onError("can't get list of expansion files");
					return;
				}
				packDownloaded = false;
				versionDownloaded = false;
				filesDownloaded = false;
				// Only the first pair is fetched here; downloadComplete starts each following
				// pair.
				fileDownloader = FileDownload.startDownload(	filesToDownload.get(0), 
																obbFilesDir,
																downloadState, false, 
																obbFilesDir.getPath() + "/" + filesToDownload.get(1));
			}
			catch (IOException e) 
			{
				callback.onError(e.getMessage());
			}
		}
	}
	
	/**
	 * Compares the old and new versions files and queues a name/MD5 pair for every zip that is new
	 * or whose MD5 changed. Both files use the same layout: a first line, the pack MD5, then
	 * alternating zip-name and MD5 lines. A missing file or read error leaves its side empty, so
	 * with no old file every zip in the new file is queued.
	 */
	private void getFilesList(String oldVersionFile, String newVersionFile) 
	{
		filesToDownload.clear();

		String zipName = "";
		String md5 = "";
		String gamepackmd5 = "";
		String resourcepackmd5 = "";
		Map <String, String> existingVersions = new HashMap<String, String>();
		
		File ov = new File(oldVersionFile);
		//read the old versions file
		if (ov.exists()) 
		{
			try 
			{
				FileInputStream fin = new FileInputStream(ov);
				try 
				{
					Scanner scanner = new Scanner(fin);
					
					//read the DD
					if( scanner.hasNextLine() )
						zipName = scanner.nextLine();
					
					//read the gamepack.pack MD5
					if( scanner.hasNextLine() )
						gamepackmd5 = scanner.nextLine();

					while( scanner.hasNextLine() ) 
					{
						zipName = scanner.nextLine();
						if( scanner.hasNextLine() )
							md5 = scanner.nextLine();
						
						if(zipName!=null && md5!=null && zipName.length()>0 && md5.length()>0)
						{
							existingVersions.put(zipName, md5);
							// Resetting md5 makes a trailing name with no MD5 line fail the length
							// check instead of reusing the previous zip's MD5.
							md5 = "";
						}
					}
					scanner.close();
				} 
				finally 
				{
					fin.close();
				}
			} 
			catch (IOException e) 
			{}
		}

		File nv = new File(newVersionFile);
		zipName = "";
		md5 = "";

		//read the new versions file
		if (nv.exists()) 
		{
			try 
			{
				FileInputStream fin = new FileInputStream(nv);
				try 
				{
					Scanner scanner = new Scanner(fin);

					//read the DD, we skip it
					if( scanner.hasNextLine() )
						zipName = scanner.nextLine();
					
					//read the gamepack.pack MD5
					if( scanner.hasNextLine() )
						resourcepackmd5 = scanner.nextLine();
					
					//are game.pack up to date?
					if(resourcepackmd5!=null && gamepackmd5!=null && gamepackmd5.length()>0 && resourcepackmd5.length()>0 && gamepackmd5.equals(resourcepackmd5))
					{
						// An unchanged pack counts as already downloaded; an empty MD5 on either
						// side never matches.
						packDownloaded = true;
						packDownloadNotNeed = true;
					}

					while( scanner.hasNextLine() ) 
					{
						zipName = scanner.nextLine();
						if( scanner.hasNextLine() )
							md5 = scanner.nextLine();
						
						if(zipName!=null && md5!=null && zipName.length()>0 && md5.length()>0)
						{
							String exmd5 = existingVersions.get(zipName);
							// Example: old maps a.zip to 11 and new lists a.zip 22 and b.zip 33,
							// so both pairs are queued; a.zip with 11 in both would be skipped.
							if( exmd5==null || !exmd5.equals(md5) )
							{
								filesToDownload.add(zipName);
								filesToDownload.add(md5);
							}
							md5 = "";
						}
					}
					scanner.close();
				} 
				finally 
				{
					fin.close();
				}
			} 
			catch(IOException e) 
			{}
		}
	}
	
	// rewrite the versions file with the md5 of zipName replaced (or appended if absent)
	private void replaceMd5(final String oldVersionFile, final String newVersionFile, final String zipName, final String zipMd5) 
	{
		// The old file is rewritten through newVersionFile as a temporary copy, which is renamed
		// over the old one only if writing succeeded.
		File ov = new File(oldVersionFile);
		File nv = new File(newVersionFile);
		
		boolean isFirstDownload = false;
		boolean isWritten = false;
		String separator = System.getProperty("line.separator");
		
		//create the versions file if this is the first update
		if(!ov.exists()) 
		{
			// On a first update the old file is created empty and a new one is written with zero
			// placeholders for the first line and the pack MD5.
			isFirstDownload = true;
			try 
			{
				ov.createNewFile();
			} 
			catch (IOException e) 
			{
				return;
			}
		}
		
		try 
		{
			BufferedReader fin = new BufferedReader(new FileReader(ov));
			BufferedWriter fout = new BufferedWriter(new FileWriter(nv));
			if(isFirstDownload)
			{
				fout.write("0" + separator);//DD
				fout.write("0" + separator);//gamepack.pack MD5
				fout.write(zipName + separator);
				fout.write(zipMd5 + separator);
				fin.close();
				fout.close();
			}
			else
			{
				try 
				{
					String s = fin.readLine();
					
					while (s != null) 
					{
						if (s.equals(zipName)) 
						{	
							//write the name
							fout.write(s + separator);
							//rewrite md5
							s = fin.readLine();
							// The line after a matching name is read and dropped so the new MD5
							// replaces it.
							fout.write(zipMd5 + separator);
							isWritten = true;
						}
						else
						{
							//copy the line
							fout.write(s + separator);
						}
						
						s = fin.readLine();
					}
					
					// A zip not yet listed is appended as a new name/MD5 pair at the end.
					if(!isWritten) 
					{
						//write the name
						fout.write(zipName + separator);
						//write the md5
						fout.write(zipMd5 + separator);
					}
					
				} 
				finally 
				{
					fin.close();
					fout.close();
				}
			}
		} 
		catch(IOException e) 
		{
			return;
		}
		
		nv.renameTo(ov);
	}
	
	/**
	 * Receiver of progress and results; onError is the only failure report, and checkingComplete
	 * marks a finished install.
	 */
	public interface ResourcesDownloadState
	{
		void startDownload(long fullSize);
		void downloadProgress(long downloaded, long full);
		void downloadComplete();
		void startUnpacking(long totalSize);
		void unpackingProgress(long unpacked, long totalSize);
		void startChecking(long totalSize);
		void checkingProgress(long checked, long totalSize);
		void checkingComplete();
		void onError(String error);
	}
	
	/**
	 * Adapter that forwards FileDownload progress to callback; its downloadComplete advances the
	 * install to the next step.
	 */
	private FileDownload.DownloadState downloadState = new FileDownload.DownloadState()
	{			
		@Override
		public void startDownload(long fullSize) 
		{
			callback.startDownload(fullSize);
		}
		
		@Override
		public void downloadProgress(long downloaded, long fullSize) 
		{
			callback.downloadProgress(downloaded, fullSize);
		}
		
		@Override
		public void downloadError(String error) 
		{
			callback.onError(error);
		}
		
		@Override
		public void downloadComplete() 
		{
			try 
			{	
				if (useExpansion) 
				{
					// In expansion mode each downloaded file is unpacked into filesDir and kept; a
					// failed unpack deletes it.
					boolean err = false;
					try 
					{
						unpackZip(	obbFilesDir.getPath() + "/" + filesToDownload.get(1),
									filesDir.toString(), false);
					}					
					catch (IOException e) 
					{
						err = true;
						File f = new File(obbFilesDir.getPath() + "/" + filesToDownload.get(1));
						f.delete();
					}

					//if there are no unpacking error
					if (!err && !stopUnpacking)
					{
						//delete this file from list of downloading
						filesToDownload.remove(0);
						filesToDownload.remove(0);
					} 
					//if there was error -> delete downloaded file
					else			
					{
						// After an error or cancel the pair stays at the head of the queue, so the
						// next request downloads the same file again.
						File f = new File(obbFilesDir.getPath() + "/" + filesToDownload.get(1));
						f.delete();
					}
					if (stopUnpacking)
						return;
					// When the queue is empty every expansion file has been unpacked and
					// OnFinishDownload finishes the run.
					if(filesToDownload.size() != 0)
					{
						fileDownloader = FileDownload.startDownload(	filesToDownload.get(0),
																obbFilesDir,
																downloadState,
																false, 
																obbFilesDir.getPath() + "/" + filesToDownload.get(1));
					}
					else
						OnFinishDownload();
					return;
				}

				if(!versionDownloaded) 
				{
					versionDownloaded = true;
					String versionFileName = versionFile.getName();
					// The new versions file name replaces the last character with '_', e.g.
					// "version.txt" becomes "version.tx_".
					getFilesList(filesDir + "/" + versionFileName, filesDir + "/" + versionFileName.substring(0, versionFileName.length() - 1) + '_');
					
					// After getFilesList, filesDownloaded is false, so this tests only whether any
					// zip is queued; with none, the pack is requested directly.
					if((filesDownloaded) || (!filesToDownload.isEmpty()))
						fileDownloader = FileDownload.startDownload(downloadLink + "/" + filesToDownload.get(0), filesDir, downloadState, true);
					else
					{
						filesDownloaded = true;
						fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);
					}
				} 
				else if(!filesDownloaded) 
				{
					if(!filesToDownload.isEmpty()) 
					{
						boolean err = false;
						try 
						{
							// Queue entry 0 is the zip name and entry 1 its MD5; the zip is
							// deleted after a successful unpack.
							unpackZip(filesDir + "/" + filesToDownload.get(0), filesDir.toString(), true);
						}					
						catch (IOException e) 
						{
							err = true;
							File f = new File(filesDir + "/" + filesToDownload.get(0));
							f.delete();
						}
						
				        //if there are no unpacking error and user have NOT cancelled unpacking
				        if ((err == false) && (stopUnpacking == false))
				        {
							// Recording the MD5 right after each unpack lets an interrupted run
							// skip zips already installed.
							replaceMd5(filesDir + "/" + versionFile.getName(), filesDir + "/" + "version.tmp", filesToDownload.get(0), filesToDownload.get(1));
						} 
				        //if there was error or user cancelled unpacking -> queue the file again
				        else			
						{
				        	// add them again for re-download
				        	filesToDownload.add(filesToDownload.get(0));
				        	// A failed or cancelled zip is appended to the tail, so it is retried
				        	// after the rest of the queue.
				        	filesToDownload.add(filesToDownload.get(1));
						}
						
						// remove processed pair (name + md5)
						filesToDownload.remove(0);
						filesToDownload.remove(0);
						
						// On cancel the loop stops here, with no further download and no error
						// reported.
						if (stopUnpacking)
							return;
						if (filesToDownload.isEmpty()) 
						{
							filesDownloaded = true;
							if(packDownloaded)
								OnFinishDownload();
							else
								fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);
						} 
						else
							fileDownloader = FileDownload.startDownload(downloadLink + "/" + filesToDownload.get(0), filesDir, downloadState, true);
					}
					else
					{
						filesDownloaded = true;
						if(packDownloaded)
							OnFinishDownload();
						else
							fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);
					}
				} 
				else if(!packDownloaded) 
				{
					// This completion is the pack download finishing.
					packDownloaded = true;
					OnFinishDownload();
				}
				else
					OnFinishDownload();
			} 
			catch (Exception e) 
			{
				// Failures after a cancel, such as "user canceled" from OnFinishDownload, are not
				// reported.
				if (!stopUnpacking) 
					callback.onError(e.getMessage());
			}
		}
	};
	
	public void OnFinishDownload() throws Exception
	{
		// Same '_' name as in downloadComplete, e.g. "version.txt" becomes "version.tx_".
		String downloadedVersionFileName = versionFile.getName().substring(0, versionFile.getName().length() - 1) + '_';
		// With an unchanged pack the new versions file simply replaces the old one.
		if(packDownloadNotNeed)
		{			
			new File(filesDir + "/" + downloadedVersionFileName).renameTo(versionFile);
			callback.checkingComplete();
			return;
		}
		
		File gamepackFile = new File(filesDir, resourcesFile);
		FileInputStream in = new FileInputStream(gamepackFile);
		try	
		{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[8192];
			long read = 0;
			int byteCount;
			// Progress is reported in bytes against the pack's file length.
			int total = (int) gamepackFile.length();
			callback.startChecking(total);
			
			while ((byteCount = in.read(bytes)) > 0) 
			{
				digester.update(bytes, 0, byteCount);
			   read += byteCount;
			   callback.checkingProgress(read, total);
			   if (stopUnpacking) 
			   {
				   throw(new Exception("user canceled"));
			   }
			}
					
			byte[] digest = digester.digest();
			// Signum 1 makes the digest a non-negative number, so it compares numerically with the
			// hex value parsed below, ignoring leading zeros.
			BigInteger bi = new BigInteger(1, digest);
			
			Scanner scanner = new Scanner(new FileInputStream(new File(filesDir + "/" + downloadedVersionFileName)));
	        try 
	        {
	            // The first token of the versions file is skipped and the second is read as a
	            // hexadecimal MD5.
	            scanner.nextLong();
	            BigInteger hash = scanner.nextBigInteger(16);
	            if (!hash.equals(bi)) 
	            {
	                // On a mismatch the pack and the new versions file are deleted and start runs
	                // the whole sequence again.
	                gamepackFile.delete();
	                new File(filesDir + "/" + downloadedVersionFileName).delete();
	               start();
	            } 
	            else 
	            {
	                  // On a match the pack becomes game.pack and the new versions file replaces
	                  // the old one.
	                  gamepackFile.renameTo(new File(filesDir, GAME_PACK));
	                  new File(filesDir + "/" + downloadedVersionFileName).renameTo(versionFile);   
	                
	                  callback.checkingComplete();
	            }
			}
	        finally 
	        {
	        	scanner.close();
	        }  
		}
		catch (Exception e) 
		{
			// Any failure discards the downloaded versions file so that it is not kept; the
			// exception then goes to downloadComplete.
			new File(filesDir + "/" + downloadedVersionFileName).delete();
			throw e;
		}
        finally 
        {
        	in.close();
        }
	}
	
	private void unpackZip(String path, String dir_to, boolean deleteZip) throws IOException 
	{
		InputStream in;
	    OutputStream out;
	    // All entries are checked and sized before any byte is written, so a bad entry aborts the
	    // archive without extracting anything.
	    ZipFile zip = new ZipFile(path);
	    ZipEntry entry;
	    Enumeration<? extends ZipEntry> entries = zip.entries();
	    LinkedList<ZipEntry> zfiles = new LinkedList<ZipEntry>();
	    long unpacked = 0;
	    long total = 0;
	     
	    while(entries.hasMoreElements()) 
	    {
	    	entry = entries.nextElement();
	    	if (!isInsideDir(dir_to, entry.getName()))
	    	{
	    		zip.close();
	    		throw new IOException("Invalid zip entry: " + entry.getName());
	    	}
	        if(entry.isDirectory()) 
	        {
	        	(new File(dir_to + "/" + entry.getName())).mkdir();
	        } 
	        else 
	        {
	        	zfiles.add(entry);
	        	total += entry.getSize();
	        }
	    }
	     
	    // The total is the sum of the entries' declared uncompressed sizes.
	    callback.startUnpacking(total);
	    
	    try
	    {
	    	for(ZipEntry zipentry : zfiles) 
	    	{
	    		in = zip.getInputStream(zipentry);
	    		// Parent directories are created for each file because an entry may have no
	    		// matching directory entry in the archive.
	    		new File(dir_to + "/" + zipentry.getName()).getParentFile().mkdirs();
	    		out = new FileOutputStream(dir_to + "/" + zipentry.getName());
	    		try
	    		{
	    			byte[] buffer = new byte[4096];
	    			int len;
	    			while ((len = in.read(buffer)) >= 0) 
	    			{
	    				// A cancel returns without an exception, so the caller sees no error but
	    				// checks stopUnpacking; the finally blocks still close the streams.
	    				if(stopUnpacking) 
	    					return;
	    				out.write(buffer, 0, len);
	    				unpacked += len;
	    				callback.unpackingProgress(unpacked, total);
	    			}
	    		}
	    		finally
	    		{
	    			in.close();
	    			out.close();
	    		}
	    	}
	    }
	    finally
	    {
	    	zip.close();
	    }
	
	    // Reached only after every entry has been written in full.
	    if (deleteZip) 
	    	new File(path).delete();
	}
	
	private static boolean isInsideDir(String dir_to, String name) throws IOException 
	{
		// Both paths are made canonical, so ".." and symbolic links are resolved before comparing,
		// e.g. base "/d/files" and name "../x" give "/d/x", which is rejected.
		String basePath = new File(dir_to).getCanonicalPath();
		String targetPath = new File(dir_to + "/" + name).getCanonicalPath();
		// The trailing separator stops a sibling such as "/d/files2" from matching the prefix
		// "/d/files".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
		
}
