package com.selsario.solaris.lib.sys;

import com.selsario.solaris.lib.sys.jna.libc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOp {

    private final Logger logger = LoggerFactory.getLogger(FileOp.class);

    /**
     * Sticky bit plus owner read and write.
     */
    public static final int	MK_FILE_MODE	= 01600;
    public static final int	MK_FILE_FLAGS	= (libc.O_RDWR | libc.O_CREAT | libc.O_TRUNC);

    private final String fileName;


    public FileOp(String file) {
	fileName = file;
    }//FileOp

    public String getFileName() {
	return(fileName);
    }

    /**
     * Seeks to size-1 and writes one byte, so the file has the full length but no data before it.
     * For example, size 1048576 seeks to 1048575 and ends 1048576 bytes long. Returns 0 on
     * success, -1 if open fails, -2 if the seek fails (a size of 0 or less fails here), and -3 if
     * the write fails.
     */
    public int makeFileThin(long size) {
	int		s, fd;

	fd = libc.LIBC.open(fileName, MK_FILE_FLAGS, MK_FILE_MODE);
	if (fd < 0) {
	    return (-1);
	}

	if (libc.LIBC.lseek(fd, size - 1, libc.SEEK_SET) < 0) {
	    libc.LIBC.close(fd);
	    return (-2);
	}
	// JNA passes "" as a single NUL byte, which is the one byte written.
	if ((s = libc.LIBC.write(fd, "", 1)) != 1) {
	    libc.LIBC.close(fd);
	    return (-3);
	}
	libc.LIBC.close(fd);
	// open applies the mode only when it creates the file, and after umask; chmod sets the exact
	// bits.
	libc.LIBC.chmod(fileName, MK_FILE_MODE);

	logger.debug("mkfile done");

	return (0);
    }//makeFileThin
    
    public static int makeFIFO(String fileName) {
	return(libc.LIBC.mkfifo(fileName, 0700));
    }
    
    /**
     * synchronized so callers in this JVM do not try the same name at once. Ids start from the
     * time in tenths of a second. The loop stops when mkfifo returns 0, and throws if mkfifo fails
     * while the name is still not taken.
     */
    public static synchronized String makeTmpFIFO(String dirPath, 
    	String prefix) throws IOException {
    	File dir = new File(dirPath);
	    File fifo = null;
	    if (! dir.exists() && ! dir.mkdirs()) {
	    	throw new IOException("Unable to create directory '"+dirPath+
	    		"'.");
	    }
	    if (! dir.isDirectory()) {
	    	throw new IOException("'"+dirPath+"' is not a directory.");
	    }
	    long startId = System.currentTimeMillis()/100;
	    while (true) {
	    	String fifoName = String.format("%s%d",prefix,startId);
	    	fifo = new File(dir, fifoName);
	    	if (! fifo.exists()) {
	    		if (0 == makeFIFO(fifo.getAbsolutePath())) {
	    			break;
	    		}
	    		if (! Files.exists(fifo.toPath(), LinkOption.NOFOLLOW_LINKS)) {
	    			throw new IOException("Unable to create FIFO '"+
	    				fifo.getAbsolutePath()+"'.");
	    		}
	    	}
	    	startId++;
	    }
	    
	    return(fifo.getAbsolutePath());
    }
}//class FileOp
