package net.talvebex.codexRelayAndroid;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringJoiner;

import okhttp3.HttpUrl;

/** Checks applied to names, addresses and paths that come from the user or the relay. */
final class Safety {
    private Safety() {
    }

    /** Dot-separated Java identifiers, at least two parts and at most 255 characters. */
    static boolean packageName(String value) {
        return value != null && value.length() <= 255
                && value.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");
    }

    /** An absolute http or https URL with a host and no user info, query or fragment. */
    static String relayUrl(String value) {
        String url = value == null ? "" : value.trim();
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("主站地址无效");
        }
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("请输入有效的主站地址（http 或 https）");
        }
        // In OkHttp's form (lower-case scheme and host, no default port), so a request URL starts
        // with it and AuthRequiredException.matches can tell the stored login's 401.
        url = HttpUrl.get(url).toString();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** The file name under parent; nested allows "/" subfolders. */
    static File child(File parent, String name, boolean nested) throws IOException {
        if (name == null || name.isEmpty() || controls(name) || !nested && name.contains("/")) {
            throw new IllegalArgumentException("文件名无效");
        }
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("文件名无效");
            }
        }
        File base = parent.getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IllegalArgumentException("文件路径超出允许范围");
        }
        return file;
    }

    /** A project-relative path with "/" separators; empty means the project root. */
    static String relativePath(String path, boolean allowEmpty) {
        String value = path == null ? "" : path;
        if (value.length() > 4096 || value.startsWith("/") || value.contains("\\")
                || value.matches("[A-Za-z]:.*") || controls(value)) {
            throw new IllegalArgumentException("项目路径无效");
        }
        StringJoiner result = new StringJoiner("/");
        for (String part : value.split("/")) {
            if (part.equals(".") || part.equals("..")) throw new IllegalArgumentException("项目路径无效");
            if (!part.isEmpty()) result.add(part);
        }
        if (result.length() == 0 && !allowEmpty) throw new IllegalArgumentException("请选择项目中的文件");
        return result.toString();
    }

    private static boolean controls(String value) {
        return value.chars().anyMatch(c -> c < 32 || c == 127);
    }
}
