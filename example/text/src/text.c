#include "text.h"

const char *text_hello(void)
{
	return "Hello";
}
