/*
 * Wraps the native ndmp library for Java callers: it reports service status, base64-encodes and
 * decodes passwords, and turns native nvlist results into NDMPSession and NDMPStats objects. Each
 * method makes one native call, copies what it needs into Java strings or objects, then releases
 * the native memory (libc free for strings, nvlist_free for lists), so no native pointer reaches
 * the caller.
 */
package com.selsario.solaris.lib.ndmp;

import com.sun.jna.Pointer;
import com.selsario.solaris.lib.ndmp.jna.libndmp;
import com.selsario.solaris.lib.sys.jna.libc;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.nvlist.jna.libnvpair;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibNDMP {
    private final Logger logger = LoggerFactory.getLogger(LibNDMP.class);

    public int getNDMPStatus() {
        return libndmp.LIBNDMP.ndmp_get_status();
    }

    /**
     * Returns an empty string when the native call gives back null, so a failed call and an empty
     * encoding look the same to the caller.
     */
    public String encodeNDMPPassword(String password) {
        Pointer ptr = libndmp.LIBNDMP.ndmp_base64_encode(password);
        String encryptedPassword = "";
        if (null != ptr) {
            encryptedPassword = new String(ptr.getString(0));
            // getString(0) has already copied the bytes into a Java String, so freeing here leaves
            // the returned value intact; freeing before the copy would read released memory.
            libc.LIBC.free(ptr);
        }

        return encryptedPassword;
    }

    public String decodeNDMPPassword(String password) {
        Pointer ptr = libndmp.LIBNDMP.ndmp_base64_decode(password);
        String decryptedPassword = "";
        if (null != ptr) {
            decryptedPassword = new String(ptr.getString(0));
            libc.LIBC.free(ptr);
        }

        return decryptedPassword;
    }


    public List<NDMPSession> getNDMPSessions() {
        List<NDMPSession> sessions = new ArrayList<NDMPSession>();
        nvlist_t sessionsInfo = libndmp.LIBNDMP.ndmp_list_sessions();
        if (null != sessionsInfo) {
            nvpair_t elem = null;
            // Passing null as the previous pair starts at the first pair; each call then returns
            // the pair after elem until null ends the walk.
            while ((elem = libnvpair.LIBNVPAIR.nvlist_next_nvpair(sessionsInfo, elem)) != null) {
                int type = libnvpair.LIBNVPAIR.nvpair_type(elem);
                switch (type) {
                    // Only nested nvlists become sessions; pairs of any other type are only logged
                    // at debug level.
                    case libndmp.DATA_TYPE_NVLIST:
                        nvlist_t value = elem.getNVListValue();
                        if (null != value) {
                            NDMPSession session = new NDMPSession(value);
                            sessions.add(session);
                        }
                        break;
                    default:
                        logger.debug("Name: {}, Type:{}", elem.getNVPairName(), elem.getNVPairType());
                        break;
                }
            }
            // Freed only after the loop, because the nested nvlists read above live inside
            // sessionsInfo; each NDMPSession has already copied its values during construction.
            libnvpair.LIBNVPAIR.nvlist_free(sessionsInfo);
        }

        return sessions;
    }


    public NDMPStats getNDMPStats() {
        nvlist_t stats = libndmp.LIBNDMP.ndmp_fetch_stats();
        // Stays null when the native call returns null, so callers get null rather than an empty
        // NDMPStats.
        NDMPStats ndmpStats = null;
        if (null != stats) {
            ndmpStats = new NDMPStats(stats);
            libnvpair.LIBNVPAIR.nvlist_free(stats);
        }

        return ndmpStats;
    }
}
