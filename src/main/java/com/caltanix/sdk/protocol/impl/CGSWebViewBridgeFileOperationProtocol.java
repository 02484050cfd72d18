package com.caltanix.sdk.protocol.impl;

/**
 * Web-page file and image requests are forwarded here. Results return only through a
 * CGSWVJBResponseCallback; methods without one return nothing to the caller. Saved, downloaded and
 * captured files stay under the app cache directory with their directory structure kept.
 */
public interface CGSWebViewBridgeFileOperationProtocol {

    /**
     * 下载文件
     * 从资源服务器下载file, 保留目录结构
     */
    void getFileWithParamString();

    /**
     * 保存文件
     * 保存文件data到app缓存目录, 保留目录结构
     */
    void saveFileWithParamString();

    /**
     * 读取App缓存文件
     * 读取app缓存目录中的文件内容出来
     *
     * @param responseCallback 文件内容
     */
    void getFileFromAppWithResponseCallback(final CGSWVJBResponseCallback responseCallback);

    /**
     * 删除目录
     * 删除app缓存目录中指定目录文件及子目录
     */
    void removeDirectoryWithParamString(String type);

    /**
     * 拍照/相册
     * app提供拍照/相册功能页面, callback返回拍照/相册的图片路径, 文件存储到app缓存目录下
     *
     * @param responseCallback 拍照/相册的图片
     */
    void getImageFromAlbumWithResponseCallback(final CGSWVJBResponseCallback responseCallback);

    /**
     * 获取缓存目录地址
     * 返回app缓存目录的绝对路径
     *
     * @param responseCallback 缓存目录绝对路径
     */
    void getWebViewStorageRootPathWithResponseCallback(final CGSWVJBResponseCallback responseCallback);

    /**
     * 保存图片
     * 保存图片到app的相册
     */
    void savePhotoToAlbumWithParamString(String paramString);
}
