/*
 * Reads installed packages from PackageManager and turns them into lists or POApp records.
 * getUserInstallApps and getInstallAppsForLocal keep only packages without FLAG_SYSTEM, while
 * getUserInstallAppsPackage returns the name of every installed package. getInstallAppsForLocal
 * builds each POApp through getDetailByPackageInfo, which stores the APK path as the icon, and
 * getApkIcon turns such a path into a Drawable.
 */
package com.tordevia.iptv.ui.help;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.po.POApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用帮助类<br>
 * <p>[功能说明]获取某一个应用的程序包信息<p>
 */
public final class ApplicationHelper {
    
    /**
     * 获取用户安装（非系统）应用的程序包信息
     * @param context 上下文对象
     * @return ArrayList<PackageInfo>安装应用程序包信息的集合
     */
    public static ArrayList<PackageInfo> getUserInstallApps(Context context){
        ArrayList<PackageInfo> apps=new ArrayList<PackageInfo>();
        PackageManager packageManager=context.getPackageManager();
        List<PackageInfo> packageInfos=packageManager.getInstalledPackages(0);
        PackageInfo packageInfo;
        for(int i =0,j=packageInfos.size();i<j;i++){
            packageInfo = packageInfos.get(i);
            // flags & FLAG_SYSTEM is either 0 or the flag's positive value, so this test keeps
            // only packages that are not marked as system apps.
            if((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
                apps.add(packageInfo);
            }
        }
        return apps;
    }
    
    public static ArrayList<String> getUserInstallAppsPackage(Context context){
        ArrayList<String> apps=new ArrayList<String>();
        PackageManager packageManager=context.getPackageManager();
        List<PackageInfo> packageInfos=packageManager.getInstalledPackages(0);
        PackageInfo packageInfo;
        for(int i =0,j=packageInfos.size();i<j;i++){
            packageInfo = packageInfos.get(i);
            // There is no system filter here: the result holds the name of every installed
            // package.
            apps.add(packageInfo.packageName);  
        }
        return apps; 
    } 
    
    /**
     * 获取用户安装（非系统）应用的详细信息
     * @param context 上下文对象
     * @return ArrayList<POApp>安装应用信息的集合
     */
    public static ArrayList<POApp> getInstallAppsForLocal(Context context){
        PackageManager packageManager=context.getPackageManager();
        List<PackageInfo> packageInfos=packageManager.getInstalledPackages(0);
        ArrayList<POApp> apps=new ArrayList<POApp>();
        PackageInfo packageInfo;
        for(int i =0,j=packageInfos.size();i<j;i++){
            packageInfo = packageInfos.get(i);
            if((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
                apps.add(getDetailByPackageInfo(packageInfo, packageManager));
            }
        }
        return apps;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static POApp getDetailByPackageInfo(PackageInfo packInfo, PackageManager packageManager) {
        POApp app = new POApp();
        app.packageName = packInfo.packageName;
        // loadLabel resolves the label through the package's resources; the result is trimmed
        // before it is stored.
        app.name = StringUtils.trim(packInfo.applicationInfo.loadLabel(packageManager).toString());
        app.apkPath = packInfo.applicationInfo.sourceDir;
        // The icon field holds the APK path, not an image; getApkIcon takes such a path to produce
        // the Drawable.
        app.icon = packInfo.applicationInfo.sourceDir;
        return app;
    }
    
    public static Drawable getApkIcon(Context context, String apkPath){  
        PackageManager pm = context.getPackageManager();  
        // Reads package data straight from the APK file; when the file cannot be parsed the result
        // is null and this method returns null too.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);  
        if(info != null){  
            ApplicationInfo appInfo = info.applicationInfo;  
            // Pointing both source paths at the archive makes loadIcon read the icon from that
            // file's resources.
            appInfo.sourceDir = apkPath;  
            appInfo.publicSourceDir = apkPath;  
            try {  
              return appInfo.loadIcon(pm);  
            } catch (OutOfMemoryError e) {  
              Log.e("ApkIconLoader", e.toString());  
            }  
        }  
        return null;  
   }  
}
