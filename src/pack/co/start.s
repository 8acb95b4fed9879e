0/0
:s=0
3/ta.m,/tiles.png
8 24,2
7
