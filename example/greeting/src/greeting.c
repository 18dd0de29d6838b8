#include <stdio.h>
#include "greeting.h"
#include "text.h"

void greeting_make(char *buf, size_t size, const char *name)
{
	snprintf(buf, size, "%s, %s!", text_hello(), name);
}
