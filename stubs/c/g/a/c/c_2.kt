// Stand-in for the pinger's statistics, handed on when all pings are done; nothing reads them.
package c.g.a.c

class c_2
