package com.ellefen.util;

/**
 * The class DllInterfaceClassLoader reads from the directory or jar it came from and defines in
 * its own loader. It holds no members: only its bytes are loaded.
 */
public class UtilType2DLLInterface
{
}
