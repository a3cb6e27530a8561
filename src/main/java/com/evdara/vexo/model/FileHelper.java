/*
 * Static helpers for the app's internal files: per-user directories under files/user/<objectId>,
 * other top-level directories under files (the name "user" is refused there), and reading and
 * writing of strings, bytes and JSON. Reads report failure as null and writes as false instead of
 * throwing. Every write deletes the target and creates it again, so appendStringsToFile reads the
 * whole file and rewrites it. Also offers recursive deletion and downloading a URL into a byte
 * array.
 */
package com.evdara.vexo.model;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "UnusedCatchParameter"})
public final class FileHelper
{
	private static final String USER_DIRECTORY = "user";

	public static String getFileExtension(File file) {
		String name = file.getName();
		// Splits at the first dot: "archive.tar.gz" gives "tar.gz", and a name with no dot gives
		// null.
		int index = name.indexOf('.');
		if (index == -1) {
			return null;
		}

		return name.substring(index + 1);
	}

	public static File directoryForCurrentUser(Context c) {
		return directoryForUser(c, User.wrapCurrentParseUser());
	}

    public static File directoryForUser(Context c, User user) {
        // A null user gives a null directory rather than an exception.
        if (user == null) return null;

        return new File(topLevelUserDirectory(c), user.parseUser().getObjectId());
    }

	private static File topLevelUserDirectory(Context c) {
        return new File(c.getFilesDir(), USER_DIRECTORY);
	}

	public static File topLevelDirectory(Context c, String dir) {
		// Any case of "user" is refused, so the per-user tree cannot be reached through this
		// method.
		if (dir.equalsIgnoreCase(USER_DIRECTORY)) {
			return null;
		} else {
			return new File(c.getFilesDir(), dir);
		}
	}

	public static String readStringFromFile(File inputFile) {
		FileInputStream inputStream;
		String result = null;
		try {
			inputStream = new FileInputStream(inputFile);
			result = StreamHelper.readStringFromStream(inputStream);
			inputStream.close();
		} catch (NullPointerException ex) {
		} catch (FileNotFoundException fnfEx) {
		} catch (IOException e) {
		}

		// Any failure, including a missing file, leaves the result null.
		return result;

	}

    public static byte[] readBytesFromFile(File inputFile) {
        RandomAccessFile inputStream = null;
        byte[] result = null;
        try {
            inputStream = new RandomAccessFile(inputFile, "r");
            long lLength = inputStream.length();
            // Files larger than an int can hold would be cut short by the cast; the comparison
            // catches this and returns null.
            int length = (int)lLength;
            if (length != lLength) {
                result = null;
            } else {
                result = new byte[length];
                // readFully either fills the whole array or throws, so a partial read never
                // returns data.
                inputStream.readFully(result);
                inputStream.close();
            }
        } catch (NullPointerException ex) {
        } catch (FileNotFoundException fnfEx) {
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException e1) {
                // should never get here
            }
        }

        return result;
    }

	public static JSONObject readJSONObjectFromFile(File inputFile) {
		String tokenString = FileHelper.readStringFromFile(inputFile);
		if (tokenString == null) {
			return null;
		}

		JSONObject retVal = null;
		try {
			// Malformed JSON returns null, just as a missing file does.
			retVal = new JSONObject(tokenString);
		} catch (JSONException e) {
		}

		return retVal;
	}

	public static JSONArray readJSONArrayFromFile(File inputFile) {
		String tokenString = FileHelper.readStringFromFile(inputFile);
		if (tokenString == null) {
			return null;
		}

		JSONArray retVal = null;
		try {
			retVal = new JSONArray(tokenString);
		} catch (JSONException e) {
		}

		return retVal;
	}

	public static boolean writeStringToFile(File file, String string) {
		// Missing parent directories are created. The old file is deleted first, so after a failed
		// write no file remains.
		file.getParentFile().mkdirs();
		file.delete();
		FileOutputStream outputStream = null;
		boolean result = false;
		try {
			outputStream = new FileOutputStream(file);
			// No charset is given, so the platform default encoding is used, and
			// readStringFromFile must match it.
			OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
			BufferedWriter writer = new BufferedWriter(streamWriter);
			writer.write(string);
			// Closing flushes the buffer; true is returned only after the close succeeds.
			writer.close();
			result = true;
		} catch (NullPointerException ex) {
		} catch (FileNotFoundException fnfEx) {
		} catch (IOException e) {
			try {
				outputStream.close();
			} catch (IOException e1) {
				// should never get here
			}
		}

		return result;
	}

    public static boolean writeBytesToFile(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        file.delete();
        FileOutputStream outputStream = null;
        boolean result = false;
        try {
            outputStream = new FileOutputStream(file);
            BufferedOutputStream bufOut = new BufferedOutputStream(outputStream);
            // Closing the buffered stream also flushes it and closes the file stream under it.
            bufOut.write(bytes);
            bufOut.close();
            result = true;
        } catch (NullPointerException ex) {
        } catch (FileNotFoundException fnfEx) {
        } catch (IOException e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
                // should never get here
            }
        }

        return result;
    }

	public static boolean writeJSONObjectToFile(File file, JSONObject jsonObject) {
		return FileHelper.writeStringToFile(file, jsonObject.toString());
	}

	public static boolean writeJSONArrayToFile(File file, JSONArray jsonArray) {
		return FileHelper.writeStringToFile(file, jsonArray.toString());
	}

	// Ends every string with '\n': ["a","b"] becomes "a\nb\n", written after the earlier content.
	public static boolean appendStringsToFile(File file, List<String> strings) {
		// A missing or unreadable file is treated as empty, so the file is created with just the
		// new lines.
		String earlier = readStringFromFile(file);
		StringBuilder sb = new StringBuilder(earlier == null ? "" : earlier);
		for (String s : strings) {
            sb.append(s).append('\n');
		}

		return writeStringToFile(file, sb.toString());
	}

	public static boolean deleteRecursive(File dir) {
		// A plain file, or a path that does not exist, is simply deleted.
		if (!dir.isDirectory()) {
			return dir.delete();
		}

		boolean allSucceeded = true;
		// Children must be deleted first because only an empty directory can be deleted; deletion
		// continues after a failure, and the result is false if any delete failed.
		for (File subDir : dir.listFiles()) {
			boolean success = deleteRecursive(subDir);
			allSucceeded = allSucceeded && success;
		}

		boolean success = dir.delete();
		return allSucceeded && success;
	}

    public static byte[] readBytesFromURL(URL url) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = url.openStream();
            byte[] byteChunk = new byte[4096];
            int n;

            // read returns -1 at end of stream, which ends the loop.
            while ( (n = is.read(byteChunk)) > 0 ) {
                baos.write(byteChunk, 0, n);
            }
            is.close();
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    // don't really care
                }
            }
            // Any I/O error discards the bytes already read and returns null.
            return null;
        }

        return baos.toByteArray();
    }
}
