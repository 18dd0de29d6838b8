/** @file text.h The words the greetings are made of. */
#ifndef TEXT_H
#define TEXT_H

/** Returns the word that opens a greeting. */
const char *text_hello(void);

#endif
