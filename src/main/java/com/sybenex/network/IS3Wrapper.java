package com.sybenex.network;

import java.io.File;

/**
 *
 * Amazon Simple Storage Service 관련 Wrapper 인터페이스
 */
public interface IS3Wrapper {

    /**
     * Amazon Simple Storage Service의 Access Key Pair를 설정한다.
     *
     * @param bucketName    버킷명
     * @param accessKey     S3에 액세스하기 위한 Amason Access Key
     * @param secretKey     S3에 Amason Secret Key
     */
    void setKeys(String bucketName, String accessKey, String secretKey);

    /**
     * Amazon Simple Storage Service에서 파일을 다운로드한다.
     *
     * @param key   Amazon Simple Storage Service에 저장된 파일 명
     * @param dest  다운로드 파일명
     * @return  성공시 true를 반환한다.
     */
    boolean downloadFile(String key, File dest);

    /**
     * Amazon Simple Storage Service에 파일을 업로드한다.
     *
     * @param key   Amazon Simple Storage Service에 저장된 파일 명
     * @param file  업로드 파일
     * @return      성공시 true를 반환한다.
     */
    boolean uploadFile(String key, File file);

    /**
     * Amazon Simple Storage Service에 데이터를 업로드한다.
     *
     * @param key   Amazon Simple Storage Service에 저장된 데이터 명
     * @param data  업로드할 데이터
     * @return      성공시 true를 반환한다.
     */
    boolean uploadData(String key, byte[] data);
}
