/*
 * Streams an HTTP response body into a file, rejecting non-2xx statuses and listed content types
 * before any bytes are written. The listener chooses the buffer size and receives the expected
 * length. After each write it gets the running byte count and can end the copy by returning true.
 * Any ending other than reaching the end of the stream deletes the file, and the connection is
 * disconnected on every path.
 */
package com.fensanex.saad_lamjarred;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL to a file over HTTP, reporting progress to a listener that may stop it.
 */
public final class FileTransfer {

  public interface TransferListener {
    int getBufferSize();

    /** Returns true to stop the transfer. */
    boolean reportProgress(long progressBytes);

    void setTotalBytes(long totalBytes);
  }

  private FileTransfer() {
  }

  /**
   * Throws IOException for an error status or a content type in unacceptableMimeTypes. A stopped
   * or broken transfer deletes its partial file, so it is never taken for a whole one.
   */
  public static void download(String fromUri, File toFile, String acceptHeader,
          Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try
    {
      if (acceptHeader != null)
        connection.setRequestProperty("Accept", acceptHeader);

      int status = connection.getResponseCode();
      if (status < 200 || status >= 300)
        throw new IOException("HTTP " + status + " for " + fromUri);

      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null)
      {
        // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is checked
        // as "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        if (unacceptableMimeTypes.contains(mimeType))
          throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
      }

      long totalBytes = connection.getContentLengthLong();
      // An unknown length comes back as -1 and is reported as 0.
      listener.setTotalBytes(totalBytes < 0 ? 0 : totalBytes);

      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);
      boolean complete = false;
      try
      {
        byte[] buffer = new byte[listener.getBufferSize()];
        long progressBytes = 0;
        int count;
        while ((count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
          progressBytes += count;
          if (listener.reportProgress(progressBytes))
            break;
        }
        // Only a final read of -1 marks the copy whole. A listener stop leaves the last count
        // here, and an exception skips this line, so both cases delete the file below.
        complete = count == -1;
      }
      finally
      {
        out.close();
        in.close();
        if (!complete)
          toFile.delete();
      }
    }
    finally
    {
      connection.disconnect();
    }
  }
}
