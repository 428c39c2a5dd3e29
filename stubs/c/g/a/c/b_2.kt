// Stand-in for the pinger's result of one ping: [b] whether the host answered, [d] the time in ms.
package c.g.a.c

data class b_2(val b: Boolean, val d: Float)
