#include <stdio.h>
#include "greeting.h"

int main(void)
{
	char buf[64];

	greeting_make(buf, sizeof buf, "world");
	puts(buf);
	return 0;
}
