package cn.norvavio.note.dao;

import cn.norvavio.note.model.AttachmentBean;

import java.util.List;

/**
 * 笔记待上传附件信息表操作
 */
public interface AttachmentUploadDao {

	/**
	 * 插入一条待上传记录至数据表中
	 *
	 * @param attachmentBean 待上传附件信息
	 * @return 插入成功与否
	 */
	boolean insert(AttachmentBean attachmentBean);

	/**
	 * 根据路径在数据表中找出待上传附件信息并删除
	 *
	 * @param pathName 待上传文件路径
	 * @return 删除待上传附件信息成功与否
	 */
	boolean deleteByPath(String pathName);

	/**
	 * 批量删除数据表中指定路径上传的文档信息
	 *
	 * @param pathNames 待删除文档信息的路径
	 * @return 删除成功与否
	 */
	boolean deleteByPaths(List<String> pathNames);

	/**
	 * 根据路径找出待上传附件信息数据
	 *
	 * @param pathName 待上传文件路径
	 * @return 待上传文件信息
	 */
	AttachmentBean findByPath(String pathName);

	/**
	 * 批量将待上传的附件信息插入到数据表
	 *
	 * @param attachments 待上传附件列表
	 * @return 批量插入成功与否
	 */
	boolean insertAll(List<AttachmentBean> attachments);

	/**
	 * 根据用户ID获取待上传列表
	 *
	 * @param userId 用户ID
	 * @return 待上传列表
	 */
	List<AttachmentBean> findByUserId(String userId);
}
