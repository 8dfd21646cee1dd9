package com.selsario.solaris.lib.sockopts;

/**
 * Each constant pairs an optname with its level and value type. The number is passed to setsockopt
 * unchanged, so it must match the platform headers. Optnames are scoped by level: SO_DONTROUTE and
 * TCP_NOTIFY_THRESHOLD are both 0x0010 but at different levels.
 */
public enum SockOpt
{
    SO_DEBUG(0x0001, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_ACCEPTCONN(0x0002, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_REUSEADDR(0x0004, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_KEEPALIVE(0x0008, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_DONTROUTE(0x0010, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_BROADCAST(0x0020, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_USELOOPBACK(0x0040, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_OOBINLINE(0x0100, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_SNDBUF(0x1001, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_RCVBUF(0x1002, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_SNDLOWAT(0x1003, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_RCVLOWAT(0x1004, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    /**
     * TIMEVAL options cannot be set or read through LibSockOpts. Both paths throw
     * UnsupportedOperationException.
     */
    SO_SNDTIMEO(0x1005, LibSockOpts.SOL_SOCKET, SockOptType.TIMEVAL),
    SO_RCVTIMEO(0x1006, LibSockOpts.SOL_SOCKET, SockOptType.TIMEVAL),
    SO_ERROR(0x1007, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),
    SO_TYPE(0x1008, LibSockOpts.SOL_SOCKET, SockOptType.INTEGER),

    TCP_NOTIFY_THRESHOLD(0x0010, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for set_tcp_conn_abort_threshold(). **/
    TCP_ABORT_THRESHOLD(0x0011, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for set_tcp_conn_notify_threshold(). **/
    TCP_CONN_NOTIFY_THRESHOLD(0x0012, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for set_tcp_conn_abort_threshold(). **/
    TCP_CONN_ABORT_THRESHOLD(0x0013, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for set_tcp_recvdstaddr */
    TCP_RECVDSTADDR(0x0014, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname to specify initial congestion window **/
    TCP_INIT_CWND(0x0015, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for retransmission threshold */
    TCP_KEEPALIVE_THRESHOLD(0x0016, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** optname for retransmission abort threshold */
    TCP_KEEPALIVE_ABORT_THRESHOLD(0x0017, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    TCP_CORK(0x0018, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** used to set the initial rto value **/
    TCP_RTO_INITIAL(0x0019, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** used to set the lower limit of RTO calculation **/
    TCP_RTO_MIN(0x001A, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /** used to set the upper limit of RTO calculation **/
    TCP_RTO_MAX(0x001B, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    TCP_LINGER2(0x001C, LibSockOpts.IPPROTO_TCP, SockOptType.INTEGER),

    /* we can select various congestion control algorithms */
    TCP_CONGESTION(0x001d, LibSockOpts.IPPROTO_TCP, SockOptType.STRING_32);

    /**
     * These fields are package-private because LibSockOpts reads them directly when building
     * native calls.
     */
    int value;
    int level;
    SockOptType type;

    SockOpt(int value, int level, SockOptType type)
    {
        this.value = value;
        this.level = level;
        this.type = type;
    }
}
