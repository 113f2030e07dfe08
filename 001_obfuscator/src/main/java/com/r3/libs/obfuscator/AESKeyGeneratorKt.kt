package com.r3.libs.obfuscator
