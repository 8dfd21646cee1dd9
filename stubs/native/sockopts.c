/*
 * Plain stand-in for the array OS C library's socket-option entry points _so_setsockopt and
 * _so_getsockopt, which the host C library lacks (LibSockOpts binds them from "c"). Linked into the
 * libzfs stand-in, like acl.c: JNA finds the "c" library's functions in the whole process. They
 * answer success and change nothing.
 */
int _so_setsockopt(int fd, int level, int optname, const void *optval, int optlen) {
	(void) fd; (void) level; (void) optname; (void) optval; (void) optlen;
	return 0;
}

int _so_getsockopt(int fd, int level, int optname, void *optval, int *optlen) {
	(void) fd; (void) level; (void) optname; (void) optval; (void) optlen;
	return 0;
}
