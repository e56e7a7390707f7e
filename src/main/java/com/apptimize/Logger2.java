package com.apptimize;

// The same logger as Log2, under the name some files use.
class Logger2 extends Log2
{
}
