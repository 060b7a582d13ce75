/*
 * Ties the dotted paths of a parsed JSON value to the 1-based lines where they start in its
 * pretty-printed text, e.g. "spec.containers.0.image" for the "image" member of the first element
 * of "spec.containers". The root has no path of its own.
 */
package com.obmevan.agent.job.util.evaluator

class JsonPathLocator {

    static Map<String, Integer> index(parsed, List<String> fileLines) {
        Map<String, Integer> index = [:]
        walk(parsed, '', fileLines, 0, index)
        return index
    }

    /**
     * Records the value starting at the 0-based line 'at' and its members, and returns the line
     * after its end: a closing bracket is looked up in the text, so an empty object or array, which
     * is printed over several lines, is passed whole.
     */
    private static int walk(value, String path, List<String> fileLines, int at, Map<String, Integer> index) {
        if (path) {
            index.put(path, at + 1)
        }
        def members = value instanceof Map ? value : value instanceof List ? value.withIndex().collectEntries { member, i -> [i, member] } : null
        if (members == null) {
            return at + 1
        }
        int next = at + 1
        members.each { key, member ->
            next = walk(member, path ? "${path}.${key}" : "${key}", fileLines, next, index)
        }
        def closing = value instanceof Map ? '}' : ']'
        while (!fileLines[next].trim().startsWith(closing)) {
            next++
        }
        return next + 1
    }
}
