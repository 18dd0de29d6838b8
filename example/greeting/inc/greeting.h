/** @file greeting.h Greetings built from the text library. */
#ifndef GREETING_H
#define GREETING_H

#include <stddef.h>

/** Writes "Hello, NAME!" into buf, cut to size bytes. */
void greeting_make(char *buf, size_t size, const char *name);

#endif
