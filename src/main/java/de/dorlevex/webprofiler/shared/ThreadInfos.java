package de.dorlevex.webprofiler.shared;

import java.io.Serializable;

public class ThreadInfos implements Serializable
{
   public ThreadInfo[] infos;
   public long start, width;
}
