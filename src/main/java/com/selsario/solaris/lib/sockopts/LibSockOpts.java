package com.selsario.solaris.lib.sockopts;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.security.InvalidParameterException;


/**
 * Reads and sets options on the native descriptor behind Java sockets, using libc
 * setsockopt/getsockopt. The Socket and ServerSocket overloads wrap every failure in
 * SockOptException. The int-fd overload lets InvalidParameterException and
 * UnsupportedOperationException through.
 */
public class LibSockOpts
{
    /* get/setsockopt level */
    public static final int SOL_SOCKET = 0xffff;    // Options for socket call

    /* Protocol constants */

    /**
     * IP protocol.
     */
    public static final int IPPROTO_IP = 0;
    /**
     * Hop-by-hop options header.
     */
    public static final int IPPROTO_HOPOPTS = 0;
    /**
     * ICMP protocol.
     */
    public static final int IPPROTO_ICMP = 1;
    /**
     * IGMP protocol.
     */
    public static final int IPPROTO_IGMP = 2;
    /**
     * Gateway-gateway protocol.
     */
    public static final int IPPROTO_GGP = 3;
    /**
     * IP-in-IP tunneling.
     */
    public static final int IPPROTO_ENCAP = 4;
    /**
     * TCP protocol.
     */
    public static final int IPPROTO_TCP = 6;
    /**
     * Exterior gateway protocol.
     */
    public static final int IPPROTO_EGP = 8;
    /**
     * Promiscuous PUP protocol.
     */
    public static final int IPPROTO_PUP = 12;
    /**
     * UDP protocol.
     */
    public static final int IPPROTO_UDP = 17;
    /**
     * XNS IDP protocol.
     */
    public static final int IPPROTO_IDP = 22;
    /**
     * IPv6 header.
     */
    public static final int IPPROTO_IPV6 = 41;
    /**
     * IPv6 routing header.
     */
    public static final int IPPROTO_ROUTING = 43;
    /**
     * IPv6 fragmentation header.
     */
    public static final int IPPROTO_FRAGMENT = 44;
    /**
     * Reservation protocol.
     */
    public static final int IPPROTO_RSVP = 46;
    /**
     * Encapsulation security payload header.
     */
    public static final int IPPROTO_ESP = 50;
    /**
     * Authentication header.
     */
    public static final int IPPROTO_AH = 51;
    /**
     * ICMPv6.
     */
    public static final int IPPROTO_ICMPV6 = 58;
    /**
     * IPv6 null header.
     */
    public static final int IPPROTO_NONE = 59;
    /**
     * IPv6 destination options header.
     */
    public static final int IPPROTO_DSTOPTS = 60;
    /**
     * "hello" routing protocol.
     */
    public static final int IPPROTO_HELLO = 63;
    /**
     * Sun ND protocol; reserved for historical purposes.
     */
    public static final int IPPROTO_ND = 77;
    /**
     * ISO CNLPRO
     */
    public static final int IPPROTO_EON = 80;
    /**
     * Open Shortest Path First interior routing protocol.
     */
    public static final int IPPROTO_OSPF = 89;
    /**
     * IP based protocol independent multicast protocol.
     */
    public static final int IPPROTO_PIM = 103;
    /**
     * Stream control Transmission protocol.
     */
    public static final int IPPROTO_SCTP = 132;

    /**
     * JNA direct mapping binds these methods by name, so each name must match a symbol exported by
     * libc. LastErrorException carries errno when the call reports failure.
     */
    private static native int _so_setsockopt(int fd, int level, int optname, Pointer optval, int optlen) throws LastErrorException;

    private static native int _so_getsockopt(int fd, int level, int optname, Pointer optval, IntByReference optlen) throws LastErrorException;

    private static native String strerror(int errnum);

    static
    {
        // Binds the native methods above to libc. This must run before any of them is called,
        // which the static initializer guarantees.
        Native.register("c");
    }

    /**
     * Reads the int descriptor held inside a FileDescriptor through its private field "fd", by
     * reflection (on JDK 9 and later java.io must be open to this code).
     */
    public static int getFd(FileDescriptor fd)
    {
        try
        {
            Field fdField = FileDescriptor.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            return fdField.getInt(fd);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reaches the non-public Socket.getImpl and SocketImpl.fd by reflection, so setAccessible is
     * required. Where these members are absent or inaccessible, a ReflectiveOperationException is
     * thrown, and the public overloads wrap it.
     */
    private static int getFd(Socket sock) throws ReflectiveOperationException
    {
        // Get the SocketImpl backing the socket
        Method getImplMethod = Socket.class.getDeclaredMethod("getImpl");
        getImplMethod.setAccessible(true);
        SocketImpl socketImpl = (SocketImpl) getImplMethod.invoke(sock);
        // Get the FileDescriptor from the SocketImpl
        Field fdField = SocketImpl.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) fdField.get(socketImpl);
        // Get the native fd from the FileDescriptor
        return getFd(fd);
    }

    /**
     * Same reflective path as the Socket overload, starting from ServerSocket.getImpl.
     */
    private static int getFd(ServerSocket s) throws ReflectiveOperationException
    {
        // Get the SocketImpl backing the server socket
        Method getImplMethod = ServerSocket.class.getDeclaredMethod("getImpl");
        getImplMethod.setAccessible(true);
        SocketImpl socketImpl = (SocketImpl) getImplMethod.invoke(s);
        // Get the FileDescriptor from the SocketImpl
        Field fdField = SocketImpl.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) fdField.get(socketImpl);
        // Get the native fd from the FileDescriptor
        return getFd(fd);
    }

    public static void setSockOpt(Socket sock, SockOpt opt, Object o) throws SockOptException
    {
        try
        {
            int fd = getFd(sock);
            setSockOpt(fd, opt, o);
        }
        catch (Exception e)
        {
            throw new SockOptException("Could not set socket opt: ", e);
        }
    }

    public static void setSockOpt(ServerSocket s, SockOpt opt, Object o) throws SockOptException
    {
        try
        {
            int fd = getFd(s);
            setSockOpt(fd, opt, o);
        }
        catch (Exception e)
        {
            throw new SockOptException("Could not set socket opt: ", e);
        }
    }

    /**
     * The buffer is sized from the option's type, and the Java value must match that type. TIMEVAL
     * options are rejected before any native call.
     */
    public static void setSockOpt(int fd, SockOpt opt, Object o) throws SockOptException
    {
        Pointer p = new Memory(opt.type.size);

        switch (opt.type)
        {
            case INTEGER:
                if (o instanceof Integer)
                {
                    // Convert to C int format
                    int i = (Integer) o;
                    p.setInt(0, i);
                }
                else
                {
                    throw new InvalidParameterException("Value for " + opt.toString() + " must be an Integer");
                }
                break;
            case STRING_32:
                if (o instanceof String)
                {
                    // The encoded string plus its terminating NUL must fit in the 32 bytes
                    // allocated for STRING_32.
                    p.setString(0, (String) o);
                }
                else
                {
                    throw new InvalidParameterException("Value for " + opt.toString() + " must be a String");
                }
                break;
            case TIMEVAL:
                throw new UnsupportedOperationException("Timeval values not yet supported.");
        }

        try
        {
            // optlen is always the full type size, e.g. 4 for INTEGER, 32 for STRING_32.
            _so_setsockopt(fd, opt.level, opt.value, p, opt.type.size);
        }
        catch (LastErrorException e)
        {
            // The errno is turned into text with strerror. The LastErrorException is not attached
            // as a cause.
            throw new SockOptException("setsockopt: " + strerror(e.getErrorCode()));
        }
    }

    public static Object getSockOpt(Socket sock, SockOpt opt) throws SockOptException
    {
        int fd;
        try
        {
            fd = getFd(sock);
        }
        catch (Exception e)
        {
            throw new SockOptException("Could not get socket fd: ", e);
        }
        // optLen starts at the buffer size so getsockopt knows the capacity. The length it writes
        // back is not consulted.
        Pointer optVal = new Memory(opt.type.size);
        IntByReference optLen = new IntByReference(opt.type.size);
        try
        {
            _so_getsockopt(fd, opt.level, opt.value, optVal, optLen);
        }
        catch (LastErrorException e)
        {
            throw new SockOptException("getsockopt: " + strerror(e.getErrorCode()));
        }

        // At this point, optVal is filled with the appropriate data.
        // Let's make it a usable Java type.
        switch (opt.type)
        {
            case INTEGER:
                // Always reads 4 bytes from offset 0.
                return optVal.getInt(0);
            case STRING_32:
                return optVal.getString(0);
            case TIMEVAL:
                throw new UnsupportedOperationException("Timeval values not yet supported.");
        }
        // Every SockOptType case above returns or throws.
        return null; // Should be unreachable

    }
}
