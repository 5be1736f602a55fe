/*
 * Derives the project directory from the classpath root and caches it, so later calls ignore their
 * argument.
 */
package cn.quanoza.mq.util;

import java.net.URL;

import org.springframework.util.StringUtils;

/**
 * 获取项目信息
 */
public class ProjectInfoUtil {
	private static String projectPath;
		
	public static String getProjectPath(Class cls){
		if(StringUtils.isEmpty(projectPath)){		
			URL holePath=cls.getResource("/");
			if(null!=holePath){
				String path=holePath.getPath();
				if(null!=path){
					try{
						if(path.indexOf("/classes/")!=-1){
							// E.g. "/app/target/classes/" gives "/app/target"; without "/classes/"
							// the cache stays null and is retried on the next call.
							projectPath=path.substring(0, path.indexOf("/classes/"));
						}
					}catch(Exception ex){
						
					}								
				}
			}else{
				projectPath = System.getProperty("user.dir");
			}		
		}
		return projectPath;
	}
}
