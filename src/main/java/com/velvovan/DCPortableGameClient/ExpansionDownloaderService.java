package com.velvovan.DCPortableGameClient;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion file download service, declared in the manifest; onCreate finds it by name
 * (&lt;package&gt;.ExpansionDownloaderService) and starts it when the expansion files are missing.
 */
public class ExpansionDownloaderService extends DownloaderService
{
}
