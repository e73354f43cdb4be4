# bash build.sh [maven goals]. Maven can't resolve androidx, so this walks its POMs, keeping the highest
# version of each, unpacks the jars into target/classes, and makes R with aapt.
set -eu
cd "$(dirname "$0")"
R=~/.m2/repository T=target
declare -A ver
get() { [ -e $2 ] || mvn -q dependency:get -Dtransitive=false -Dartifact=$1 >&2; }
walk() {  # group artifact version; pom.xml has the rest
  local k=$1:$2 f=$R/${1//.//}/$2/$3/$2-$3.pom
  [[ $1 = androidx.* && ${ver[$k]-} != $(printf '%s\n' ${ver[$k]-0} $3 | sort -V | tail -1) ]] || return 0
  ver[$k]=$3; get $k:$3:pom $f
  while read -r g a v; do walk $g $a $v; done < <(awk -F'[<>]' '/<dependencyManagement>/{m=1} /<\/dependencyManagement>/{m=0} /<exclusions>/{x=1} /<\/exclusions>/{x=0}
    !m && !x {d[$2]=$3} /<\/dependency>/{if (!m && d["scope"] !~ /test|provided/) print d["groupId"], d["artifactId"], d["version"]; delete d}' $f | tr -d '[]')
}
# The newest collection-ktx holds no copies of collection's classes
for d in compose.material:material-android:1.7.6 activity:activity-compose:1.9.3 collection:collection-ktx:1.4.4 \
  compose.ui:ui-tooling-preview-android:1.7.6 compose.ui:ui-test-junit4-android:1.7.6
do walk androidx.${d//:/ }; done
rm -rf $T/aar $T/r; mkdir -p $T/r $T/aar $T/classes/com/android/tools
for k in $(printf '%s\n' ${!ver[@]} | sort); do
  # A -android or -jvm artifact holds the code of its plain one
  [ -z "${ver[$k-android]-}${ver[$k-jvm]-}" ] || continue
  g=${k%:*} a=${k#*:} v=${ver[$k]} p=jar; f=$R/${g//.//}/$a/$v/$a-$v
  ! grep -q '<packaging>aar' $f.pom || p=aar
  get $k:$v:$p $f.$p
  [ $p = jar ] || { unzip -qo $f.aar -d $T/aar/$k; f=$T/aar/$k/classes; }
  [ ! -e $f.jar ] || unzip -qo $f.jar -d $T/classes
done
# Debian's aapt is v1: ids as items, and nothing newer than API 29
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' -e 's/"android:lStar"/"android_lStar" format="float"/' $T/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $T/aar/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.apk \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
javac -nowarn -d $T/classes $(find $T/r -name R.java)
echo android_resource_apk=$PWD/$T/app.apk > $T/classes/com/android/tools/test_config.properties
mvn -q "$@"
