/* Stands in for the OpenAL library (libopenal.so) that the game loads before its engine; it holds nothing. */
