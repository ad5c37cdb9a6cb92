/*
 * Acts as the default, local-filesystem transfer endpoint. It reads a byte range of a file into an
 * in-memory stream, copies a stream into a file with optional progress reporting, checks a file's
 * length and hashes a byte range with MD5. connect runs the connectImpl hook and turns any failure
 * into an IOException through asIOException; the connection and pre/post-processing hooks do
 * nothing here. getLocal hands out one lazily created shared instance, and toString recognises it
 * by identity.
 */
package oracle.dbtools.transfer.location;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.utility.SimpleByteProgressMonitor;
import oracle.dbtools.util.Logger;

/**
 * The super class from which all source of a transfer and destination of a
 * transfer must inherit
 */
public class Location implements Closeable {

	/**
	 * Shared instance created on the first getLocal call; toString compares against it by identity
	 * to add a host prefix.
	 */
	private static Location LOCAL;
	
	protected Location() {
	}
	
	public static Location getLocal() {
		if( null == LOCAL ) {
			LOCAL = new Location();
		}
		return LOCAL;
	}

	public boolean isCloneable() {
		return true;
	}
	/**
	 * Returns a new plain Location, not the shared one, so its toString carries no host prefix.
	 */
	public Location clone() {
		return new Location();
	}
	
	/**
	 * generic connection information
	 * 
	 * @throws IOException
	 */
	public void connect() throws IOException {
		// Any exception from connectImpl, checked or unchecked, is logged and rethrown through
		// asIOException, so callers only ever see IOException.
		try {
			connectImpl();
			Logger.fine( getClass(), String.valueOf( this ));
		}
		catch( Exception e ) {
			final String msg = "Unable to connect";
			Logger.warn(getClass(), msg, e);
			throw asIOException(e);
		}
	}
	
	/**
	 * extend to make your connection
	 * 
	 * this is specific to to your connection
	 * 
	 * @throws Exception
	 */
	protected void connectImpl() throws Exception {
	}
	
	public void disconnect() {
		Logger.info( getClass(), String.valueOf( this ) );
	}
	
	/**
	 * Data starts with the specified input stream
	 * @throws IOException 
	 */
	public InputStream asInputStream( Path path, long position, long size ) throws IOException  {
		Logger.fine( getClass(), path+", pos="+position+", size="+size );
		assert( size < Integer.MAX_VALUE  );
		// The buffer is exactly size bytes; the assert above is only checked when assertions are
		// enabled.
		final byte[] buf = new byte[ (int) size ];
		InputStream stream = null;
		final int read = readBytes( path, position, size, buf );
		// Only the first read bytes are exposed, so a range running past the end of the file gives
		// a shorter stream.
		stream = new ByteArrayInputStream( buf, 0, read );

		Logger.fine( getClass(), read+" bytes available in "+stream );
		return stream;
	}


	/**
	 * Read data into supplied output stream
	 * @throws IOException 
	 */
	public OutputStream asOutputStream( Path path) throws IOException {
		throw new UnsupportedOperationException( "TODO: Default Implementation" );
	}

	/**
	 * supply an input stream and path to copy to this destination
	 * 
	 * @throws IOException 
	 */
	public long copy(InputStream in, String target) throws IOException {
		final SimpleByteProgressMonitor progressMonitor = new SimpleByteProgressMonitor();
		// Uses a fresh monitor and overwrites an existing target.
		return copy(in, target, progressMonitor, StandardCopyOption.REPLACE_EXISTING);
	}

	public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor, CopyOption... options) throws IOException {
		Logger.fine( getClass(), in+", "+target+", "+Arrays.toString(options) );
		if( progressMonitor != null ) {
			// The total given to the monitor is in.available(), which is the stream's own estimate
			// rather than a guaranteed length.
			progressMonitor.init( 0, null, target, in.available() );
		}
		// Without REPLACE_EXISTING among the options, Files.copy fails if the target already
		// exists.
		final long written = Files.copy(in, Paths.get(target), options);
		if( progressMonitor != null ) {
			// Progress is reported once, as a single count after the whole copy finishes.
			progressMonitor.count( written );
			progressMonitor.end();
		}
		Logger.fine( getClass(), written+" bytes written" );
		return written;
	}
	
	
	/**
	 * determine if the indicated path is of the known size
	 * @param path
	 * @param size
	 */
	public boolean verifySize(String path, long size) {
		Logger.fine( getClass(), path+", size="+size );
		// File.length gives 0 for a missing file, so a missing path verifies when size is 0.
		final boolean verified = size == new File( path ).length();
		Logger.fine( getClass(), String.valueOf( verified ));
		return verified;
	}

	private static DecimalFormat df = new DecimalFormat( "#0.0000" );

	public ScriptOutput logExecuteScript( final String tagName, String executeScriptStr, final String scriptName, final String targetDir) {
		final long start = System.nanoTime();
		final ScriptOutput output = executeScript(executeScriptStr, scriptName, targetDir);
		// Nanoseconds are converted to seconds, e.g. 2,500,000,000 ns becomes 2.5 and is logged as
		// "2.5000".
		final double elapsed = ( System.nanoTime() - start) / 1e9;
		
		Logger.info(getClass(), tagName+" r/c: "+output.rc+" in "+df.format( elapsed )+" seconds" );
		// Both 0 and 7 are treated as non-failing codes; the script's stderr and stdout are logged
		// only for other codes.
		if (output.rc != 0 && output.rc != 7) {
			Logger.warn(getClass(), tagName+" stderr:\n" + output.stderr + "\n stdout:\n" + output.stdout);
		}
		return output;
	}
	public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir) {
		return null;
	}
	
	/**
	 * A direct buffer of one full chunk, shared by every instance and guarded by synchronizing on
	 * it.
	 */
	private static ByteBuffer CHUNK_SIZE_BYTE_BUF = ByteBuffer.allocateDirect( (int) FileInfo.CHUNK_SIZE );
	
	public MD5 getMd5(Path path, long offset, long size) {
		assert( size < Integer.MAX_VALUE  );
		final MD5 md5 = new MD5();
		// The lock is held across the read, hash and clear so that concurrent callers never
		// overwrite the shared buffer mid-hash.
		synchronized( CHUNK_SIZE_BYTE_BUF ) {
			ByteBuffer buf = CHUNK_SIZE_BYTE_BUF;
			// Any other size, such as a shorter final chunk, gets its own heap buffer of exactly
			// size bytes.
			if( size != buf.capacity() ) {
				// the shared buffer only fits a full chunk
				buf = ByteBuffer.allocate( (int ) size );
			}
			try (FileInputStream fis = new FileInputStream( path.toString() );
					FileChannel fc = fis.getChannel();) {
				// A positional read that leaves the channel position alone; it may fill fewer than
				// size bytes.
				fc.read( buf, offset );
				// flip limits the hash to the bytes actually read.
				buf.flip() ;
				md5.calculate( buf );
				// Clearing resets the shared buffer for the next caller.
				buf.clear();
			}
			catch (IOException e) {
				Logger.severe( getClass(), e );
				// An I/O failure returns null instead of throwing, so callers must check for null.
				return null;
			}
		}
		return md5;
	}

	public List<Map<?, ?>> list(String type, String target) throws IOException {
		Logger.info(getClass(), target);
		throw new UnsupportedOperationException("list");
	}
	
	public void delete(String target) throws IOException {
		Logger.info(getClass(), target);
		throw new UnsupportedOperationException("list");
	}
	
	/**
	 * @param path which to read
	 * @param position in file from which to begin reading
	 * @param size of data
	 */
	private static int readBytes(Path path, long position, long size, byte[] buf) throws IOException {
		assert( size == buf.length );
		int read = 0;
		try (BufferedInputStream fileStream = new BufferedInputStream( new FileInputStream( path.toString() ) )) {
			// The range is fetched with one skip and one read call; read may return fewer bytes
			// than requested, or -1 at end of stream.
			fileStream.skip( position );
			read = fileStream.read( buf, 0, (int) size );
			Logger.fine( Location.class, read+" bytes available in "+buf );
		}
		return read ;
	}
	@Override
	public String toString() {
		if( LOCAL == this ) {
			final String host = System.getProperty( "HOSTNAME" );
			return host + ": " + super.toString();
		}
		return super.toString();
	}
	
	/**
	 * generate or delete entities prior to beginning the download
	 */
	public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
		// super-class is nop
		return true;
	}
	
	/** 
	 * generate or delete entities after completion of the transfer. 
	 */
	public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException, TransferRestartRequest {
		// super-class is nop
	}
	
	/**
	 * Unwraps only one level: it returns t itself, or its direct cause, if either is an
	 * IOException, and otherwise wraps t in a new IOException.
	 */
	protected static IOException asIOException( Throwable t ) {
		if( t instanceof IOException )
			return (IOException) t;
		final Throwable c = t.getCause();
		if( c instanceof IOException )
			return (IOException) c;
		return new IOException( t );
	}

	@Override
	public void close() throws IOException {
		
	}
}
