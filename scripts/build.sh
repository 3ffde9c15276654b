#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, links the resources
# with Debian's aapt against Debian's framework-res.apk, and builds the engine stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/res
for aar in $t/aars/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "${aar%.aar}" 2>/dev/null || true
  if [[ -f ${aar%.aar}/classes.jar ]]; then unzip -qo "${aar%.aar}/classes.jar" -d $t/classes; fi
done

# The app's ids stay those of the committed R: public.xml is made from it (ids declared there too).
mkdir -p $t/res/public/values
awk 'BEGIN { print "<resources>" }
  /class [a-z]+ \{/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n", name
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id }
  END { print "</resources>" }' src/main/java/com/brivozo/app/R.java > $t/res/public/values/public.xml

# Copies of the AARs' resources, mended for aapt1; their packages get R classes.
dirs=(-S src/main/res -S $t/res/public) packages=()
for aar in $t/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  [[ $pkg != androidx.fragment ]] && packages+=("$pkg")
  [[ -d $aar/res ]] || continue
  rm -rf $t/res/$name && cp -r "$aar/res" $t/res/$name
  find $t/res/$name -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  dirs+=(-S $t/res/$name)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/brivozo.ap_ \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f $t/generated-sources/r/com/brivozo/app/R.java $t/generated-sources/r/androidx/fragment/R.java
# core reads android:lStar where it has it; without it, its own lStar serves.
find $t/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/brivozo.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brivozo.app
END

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o $t/native/libbrivozo.so stubs/brivozo.c -lpthread
