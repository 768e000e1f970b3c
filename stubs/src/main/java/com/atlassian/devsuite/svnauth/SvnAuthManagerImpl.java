// Stand-in for the svn authz file manager: an authz file held as its sections' lines, so untouched lines survive a save.
package com.atlassian.devsuite.svnauth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SvnAuthManagerImpl implements SvnAuthManager {
    private final List<String> preamble = new ArrayList<>();
    private final Map<String, List<String>> sections = new LinkedHashMap<>();

    public void load(BufferedReader reader) throws IOException {
        preamble.clear();
        sections.clear();
        List<String> current = preamble;
        for (String line; (line = reader.readLine()) != null; ) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                current = sections.computeIfAbsent(trimmed.substring(1, trimmed.length() - 1).trim(), k -> new ArrayList<>());
            } else {
                current.add(line);
            }
        }
    }

    public void save(BufferedWriter writer) throws IOException {
        for (String line : preamble) {
            writer.write(line + "\n");
        }
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            writer.write("[" + section.getKey() + "]\n");
            for (String line : section.getValue()) {
                writer.write(line + "\n");
            }
        }
        writer.flush();
    }

    public Map<String, String> getPermissions(String repository, String path) {
        List<String> lines = sections.get(sectionName(repository, path));
        if (lines == null) {
            return null;
        }
        Map<String, String> entries = new LinkedHashMap<>();
        for (String line : lines) {
            String[] entry = parseEntry(line);
            if (entry != null) {
                entries.put(entry[0], entry[1]);
            }
        }
        return entries;
    }

    public void setPermisions(String repository, String path, String principal, String permission) {
        String name = sectionName(repository, path);
        if (!sections.containsKey(name)) {
            // a blank line between the last section and the new one
            List<String> last = preamble;
            for (List<String> section : sections.values()) {
                last = section;
            }
            if (!last.isEmpty() && !last.get(last.size() - 1).trim().isEmpty()) {
                last.add("");
            }
        }
        List<String> lines = sections.computeIfAbsent(name, k -> new ArrayList<>());
        String newLine = permission.isEmpty() ? principal + " =" : principal + " = " + permission;
        int insertAt = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] entry = parseEntry(lines.get(i));
            if (entry != null && entry[0].equals(principal)) {
                lines.set(i, newLine);
                return;
            }
            if (!lines.get(i).trim().isEmpty()) {
                insertAt = i + 1;
            }
        }
        lines.add(insertAt, newLine);
    }

    public void removeSection(String repository, String path) {
        sections.remove(sectionName(repository, path));
    }

    private static String sectionName(String repository, String path) {
        return repository == null ? path : repository + ":" + path;
    }

    private static String[] parseEntry(String line) {
        String trimmed = line.trim();
        int equals = trimmed.indexOf('=');
        if (equals < 0 || trimmed.startsWith("#") || trimmed.startsWith(";")) {
            return null;
        }
        return new String[] {trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim()};
    }
}
