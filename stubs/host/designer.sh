#!/bin/bash
# Starts the assembled workbench host with the Designer product (stand-in bundle com.novell.idm.rcp).
# Usage: designer [workspace folder]; without one a fresh workspace is made.
# osgi.bundles is written anew from plugins/ at every start and the framework starts clean, so a
# bundle put into or taken out of plugins/ is active, or gone, after a restart. Exit code 23
# (PlatformUI.getWorkbench().restart()) or 24 (relaunch, File > Restart) starts the host again.
# Without a display it runs under Xvfb.
HOST="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
WORKSPACE="${1:-$(mktemp -d /tmp/designer-workspace.XXXXXX)}"
while true; do
  bundles=""
  for jar in "$HOST"/plugins/*.jar; do
    name="$(basename "$jar")"
    case "$name" in
      org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
      org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) name="$name@2:start" ;;
      org.eclipse.core.runtime_*) name="$name@start" ;;
    esac
    bundles="$bundles,reference:file:$name"
  done
  framework="$(cd "$HOST/plugins" && ls org.eclipse.osgi_*.jar | head -1)"
  cat > "$HOST/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
osgi.framework=file\:plugins/$framework
eclipse.product=com.novell.idm.rcp.designer
eclipse.application=org.eclipse.ui.ide.workbench
INI
  # the extension registry's cache refers to bundle ids, which shift when plugins/ changes
  rm -rf "$HOST/configuration/org.eclipse.core.runtime"
  java -jar "$HOST"/plugins/org.eclipse.equinox.launcher_*.jar -install "$HOST" -configuration "$HOST/configuration" \
    -data "$WORKSPACE" -product com.novell.idm.rcp.designer -clean -consoleLog -nosplash
  rc=$?
  [ $rc -eq 23 ] || [ $rc -eq 24 ] || exit $rc
done
