#include <string.h>
#include "greeting.h"

int main(void)
{
	char buf[64];

	greeting_make(buf, sizeof buf, "tests");
	return strcmp(buf, "Hello, tests!") != 0;
}
