package com.github.mivovia.audiodecipher;

public final class R
{
  private R()
  {
  }
}
