:s=1
3/tb.m,/tiles.png
8 43,2
7
