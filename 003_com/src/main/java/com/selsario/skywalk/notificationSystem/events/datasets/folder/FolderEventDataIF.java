package com.selsario.skywalk.notificationSystem.events.datasets.folder;

public class FolderEventDataIF {
}
